/*
 * Single-method callback, usable as a lambda, that receives one result of type O.
 */
package app.activityresult

public fun interface ActivityResultCallback<O> {
    public fun onActivityResult(result: O)
}
