package ids

/**
 * The cached-list widget reads its item view ids from here by name: they are R.id's.
 */
typealias ExhibitionIds = com.obdavik.pwsf.R.id
