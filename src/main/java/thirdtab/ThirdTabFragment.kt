package thirdtab

import androidx.fragment.app.Fragment

/** The calls tab; Step 11 fills it. */
class ThirdTabFragment : Fragment()
