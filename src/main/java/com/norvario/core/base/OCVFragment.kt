package com.norvario.core.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.norvario.core.utility.OCVArgs

/** Fragment of the app: its activity, its OCVArgs (Bundle key "args") and an XML layout inflated by default. */
abstract class OCVFragment : BaseFragment(), View.OnClickListener {
    lateinit var mAct: CoordinatorActivity
    var layoutID = 0
    private var rootView: View? = null

    @get:JvmName("getOCVArguments") @set:JvmName("setOCVArguments")
    var arguments = OCVArgs()

    fun setCoordinatorAct(activity: CoordinatorActivity) {
        mAct = activity
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mAct = context as CoordinatorActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (getArguments()?.getSerializable("args") as OCVArgs?)?.let { arguments = it }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setLayoutID()
        rootView = inflater.inflate(layoutID, container, false)
        onViewInflated()
        return rootView
    }

    fun <T : View> findViewById(id: Int): T? = rootView?.findViewById(id)

    abstract fun setLayoutID()

    abstract fun onViewInflated()

    /** Back while the activity silences it; true when handled. */
    open fun onBackPressed(): Boolean = false
}

/** Hands a new fragment its activity and its arguments, as every newInstance does. */
fun OCVFragment.withArgs(args: OCVArgs, activity: CoordinatorActivity): BaseFragment = apply {
    setCoordinatorAct(activity)
    setArguments(Bundle().apply { putSerializable("args", args) })
}
