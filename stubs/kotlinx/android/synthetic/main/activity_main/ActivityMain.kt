// Stand-in for the Kotlin Android Extensions' synthetic properties of layout activity_main: that
// compiler plugin cannot load in Maven's Kotlin compiler. Each is a findViewById of its id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.EditText
import android.widget.FrameLayout
import au.com.minofen.fishesofthemaldives.R
import com.google.android.material.bottomnavigation.BottomNavigationView

val Activity.search: EditText get() = findViewById(R.id.search)
val Activity.navigation: BottomNavigationView get() = findViewById(R.id.navigation)
val Activity.frame_container: FrameLayout get() = findViewById(R.id.frame_container)
