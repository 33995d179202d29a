// Stand-in for pre-androidx Navigation (navigation-fragment-ktx): Fragment.findNavController().
package androidx.navigation.fragment

import android.support.v4.app.Fragment
import androidx.navigation.NavController

/** The NavController of the NavHostFragment holding this fragment (or of this fragment if it is one). */
fun Fragment.findNavController(): NavController = NavHostFragment.findNavController(this)
