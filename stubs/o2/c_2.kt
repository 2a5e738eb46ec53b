// Stand-in for the Flutter host activity (obfuscated o2.c_2) that MainActivity extends. The real
// one runs a Flutter engine; this one only starts a plain engine whose executor holds a messenger,
// reached as d.b.c.h, so MainActivity's code runs and what it sends can be seen.
package o2

import android.app.Activity
import android.os.Bundle
import q2.b_2

open class c_2 : Activity() {
    @JvmField
    val d = Host()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        d.b = Engine()
    }

    /** Holds the running engine once the activity is created. */
    class Host {
        @JvmField
        var b: Engine? = null
    }

    class Engine {
        @JvmField
        val c: Executor? = Executor()
    }

    class Executor {
        @JvmField
        val h: b_2? = b_2()
    }
}
