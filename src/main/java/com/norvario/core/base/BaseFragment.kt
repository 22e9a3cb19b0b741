package com.norvario.core.base

import androidx.fragment.app.Fragment

/** Base of every screen and widget fragment of the app. */
open class BaseFragment : Fragment()
