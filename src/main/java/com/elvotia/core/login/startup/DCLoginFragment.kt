package com.elvotia.core.login.startup

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatButton
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import com.elvotia.core.R
import com.elvotia.core.login.DCLoginActivity
import com.elvotia.core.login.DCLoginViewModel
import com.elvotia.core.login.getLoginStateVM
import com.elvotia.core.login.onClickLoginWithPermissionCheck

import java.util.Calendar

class DCLoginFragment : Fragment() {
    /**
     * Fragment-scoped ViewModel, used here only for the current region name; credentials and the
     * passcode flag go to getLoginStateVM() instead.
     */
    private lateinit var viewModel: DCLoginViewModel

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_login, container, false)

    override
    fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this)[DCLoginViewModel::class.java]

        // Copyright...
        view?.findViewById<TextView>(R.id.fragment_login_copyright)?.text =
            getString(R.string.fragment_login_copyright, Calendar.getInstance().get(Calendar.YEAR))

        // Set login branding icon
        view?.findViewById<ImageView>(R.id.fragment_login_icon)?.setImageResource(getLoginStateVM().loginIcon)

        //region Update login state if a field changes
        with(object : TextWatcher {
            override
            fun afterTextChanged(s: Editable) {
                // Runs after each change to either field, so the button state and stored
                // credentials follow the latest text.
                updateLoginState()
            }

            override
            fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override
            fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        }) {
            // One watcher instance serves both fields, since updateLoginState rereads both on each
            // call.
            view?.findViewById<TextView>(R.id.fragment_login_email_edit_text)?.addTextChangedListener(this)
            view?.findViewById<TextView>(R.id.fragment_login_password_edit_text)?.addTextChangedListener(this)
        }
        //endregion

        //region Handle passcode toggle
        view?.findViewById<Switch>(R.id.fragment_login_keep_me_signed_in_switch)?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override
            fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Written on every toggle, so the shared state always holds the switch's latest
                // value.
                this@DCLoginFragment.getLoginStateVM().hasPassCode = isChecked
            }
        })
        // Set default to "true" = keep signed in
        getLoginStateVM().hasPassCode = true

        // Called once before any edit, so the button starts in the right state for whatever the
        // fields already hold and the shared state receives the initial values.
        updateLoginState()
        //endregion

        //region Region choice
        view?.findViewById<AppCompatButton>(R.id.fragment_login_region_button)?.apply {
            text = viewModel.getCurrentRegionName()
            setOnClickListener(OpenRegionClickListener(this@DCLoginFragment))
        }
        //endregion

        //region Login state
        view?.findViewById<AppCompatButton>(R.id.fragment_login_login_button)?.setOnClickListener(object : View.OnClickListener {
            override
            fun onClick(v: View?) {
                (this@DCLoginFragment.activity as DCLoginActivity).onClickLoginWithPermissionCheck()
            }
        })
        //endregion
    }

    override
    fun onDestroyView() {
        super.onDestroyView()
    }

    private
    fun updateLoginState() {
        // With no view, the safe call yields null and Kotlin's toString on null gives the text
        // "null" for both values.
        val email = view?.findViewById<TextView>(R.id.fragment_login_email_edit_text)?.text.toString()
        val password = view?.findViewById<TextView>(R.id.fragment_login_password_edit_text)?.text.toString()

        view?.findViewById<AppCompatButton>(R.id.fragment_login_login_button)?.isEnabled =
            !TextUtils.isEmpty(password)
                    && !TextUtils.isEmpty(email)
                    && Patterns.EMAIL_ADDRESS.matcher(email).matches()

        // Credentials are pushed on every call, even when invalid, so the shared state holds
        // whatever is currently typed.
        getLoginStateVM().setCredentials(email, password)
    }
}
