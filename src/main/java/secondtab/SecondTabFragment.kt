package secondtab

import androidx.fragment.app.Fragment

/** The statuses tab; Step 10 fills it. */
class SecondTabFragment : Fragment()
