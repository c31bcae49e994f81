package GarroNia.OPEN_BRACE

import androidx.fragment.app.Fragment

/**
 * Base of the library's full-screen fragments.
 */
open class BaseFragment : Fragment()
