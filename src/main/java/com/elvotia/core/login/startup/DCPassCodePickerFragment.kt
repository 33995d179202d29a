/*
 * Collects a passcode from a numeric keypad, shows how many digits are typed as dots, and picks
 * the next screen once the code is complete. Each digit or delete press changes enteredDigits and
 * then calls onNewDigit. Once the code reaches full length, onNewDigit has the view model check it
 * against a stored local user. With no stored user, the screen runs twice: the first code is kept
 * as passcode in the login state view model, the reopened screen reads it into previousPassCode,
 * and the second code must match it. viewModel is set in onActivityCreated, before any button can
 * fire.
 */
package com.elvotia.core.login.startup

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.elvotia.core.R
import com.elvotia.core.common.helpers.NetworkHelperKt
import com.elvotia.core.login.getLoginStateVM
import com.elvotia.core.login.navOptions
import com.elvotia.core.login.navOptionsReverse
import com.joanzapata.iconify.widget.IconButton

class DCPassCodePickerFragment : Fragment() {

    private lateinit var viewModel: DCPassCodePickerViewModel
    /**
     * Built once on first use in the order of the ids, which gives each dot its position. A
     * missing view or id yields a detached ImageView, so updateImages never meets null.
     */
    private val dotViews: List<ImageView> by lazy { view.let { listOf(R.id.fragment_passcode_picker_dot_1, R.id.fragment_passcode_picker_dot_2, R.id.fragment_passcode_picker_dot_3, R.id.fragment_passcode_picker_dot_4).map { digit -> it?.findViewById<ImageView>(digit) ?: ImageView(activity) } } }
    /**
     * Every button that is not found becomes the same null key, so such buttons collapse into one
     * entry; the safe call on setOnClickListener skips it.
     */
    val buttonCodes: Map<AppCompatButton?, Int> by lazy {
        view.let {
            mapOf(
                    it?.findViewById<AppCompatButton>(R.id.fragment_passcode_picker_button_0) to 0,
                    it?.findViewById<AppCompatButton>(R.id.fragment_passcode_picker_button_1) to 1,
                    it?.findViewById<AppCompatButton>(R.id.fragment_passcode_picker_button_2) to 2,
                    it?.findViewById<AppCompatButton>(R.id.fragment_passcode_picker_button_3) to 3,
                    it?.findViewById<AppCompatButton>(R.id.fragment_passcode_picker_button_4) to 4,
                    it?.findViewById<AppCompatButton>(R.id.fragment_passcode_picker_button_5) to 5,
                    it?.findViewById<AppCompatButton>(R.id.fragment_passcode_picker_button_6) to 6,
                    it?.findViewById<AppCompatButton>(R.id.fragment_passcode_picker_button_7) to 7,
                    it?.findViewById<AppCompatButton>(R.id.fragment_passcode_picker_button_8) to 8,
                    it?.findViewById<AppCompatButton>(R.id.fragment_passcode_picker_button_9) to 9)
        }
    }

    /**
     * Digits typed so far, in press order; keypad buttons append and delete removes the last one.
     */
    @JvmField
    val enteredDigits = mutableListOf<Int>()
    /**
     * Code left by the previous showing of this screen, read in onActivityCreated; empty means
     * this is the first entry of a new code.
     */
    private var previousPassCode = ""

    /**
     * animate false selects navOptionsReverse; the reopen after a wrong code uses it.
     */
    fun navigateTo(destinationId: Int, animate: Boolean = true) {
        findNavController().navigate(destinationId, null, if (animate) navOptions else navOptionsReverse)
    }

    /**
     * Navigation to the sync screen happens only inside the callback given to
     * NetworkHelperKt.isConnected.
     */
    internal fun end() {
        NetworkHelperKt.isConnected { navigateTo(R.id.DCSyncFragment) }
    }

    /**
     * Runs after every press, delete included; the error text and flag are cleared first, so a
     * shown error disappears on the next press.
     */
    fun onNewDigit() {
        view?.findViewById<TextView>(R.id.fragment_passcode_picker_error)?.visibility = View.INVISIBLE
        getLoginStateVM().setIsPassCodeWrong(false)
        updateImages()
        if (enteredDigits.size == viewModel.maxPassCodeSize) {
            // Digits [1, 0, 4, 2] give "1042".
            val enteredPassCode = enteredDigits.joinToString(separator = "")
            var wrongPassCode = false
            var signedIn = false
            // onSuccess and onError run inside endWithSync, so signedIn and wrongPassCode are
            // already set when the call returns. A false result means no local user exists for
            // this id, so the code is being chosen rather than checked.
            val hasProceeded = viewModel.endWithSync(getLoginStateVM().userId, enteredPassCode, { signedIn = true; end() }, { wrongPassCode = true })

            if (hasProceeded) {
                getLoginStateVM().setPassCode(enteredPassCode)
            }

            getLoginStateVM().setIsPassCodeWrong(wrongPassCode)
            // A wrong PIN of a stored user reopens this screen, which then shows the error.
            if (wrongPassCode) {
                navigateTo(R.id.DCPassCodePickerFragment, animate = false)
            }
            // A right code whose user has no account left on the device: the user signs in again.
            if (hasProceeded && !wrongPassCode && !signedIn) {
                navigateTo(R.id.DCLoginFragment)
            }
            // Example: the first entry "1234" is stored and the screen reopens; a second "1234"
            // goes to sync, while "1243" sets the wrong flag and clears the stored code, so the
            // reopened screen starts a new choice.
            if (!hasProceeded) {
                if (previousPassCode.isEmpty()) {
                    getLoginStateVM().setPassCode(enteredPassCode)
                    navigateTo(R.id.DCPassCodePickerFragment)
                } else {
                    if (previousPassCode == enteredPassCode) {
                        getLoginStateVM().setPassCode(enteredPassCode)
                        navigateTo(R.id.DCSyncFragment)
                    } else {
                        getLoginStateVM().setIsPassCodeWrong(true)
                        getLoginStateVM().setPassCode("")
                        navigateTo(R.id.DCPassCodePickerFragment, animate = false)
                    }
                }
            }
        }
    }

    private fun updateImages() {
        // Dots at positions not yet typed are empty, the others are filled
        val (emptyDots, filledDots) = dotViews.partition { dotViews.indexOf(it) >= enteredDigits.size }
        setDotImagesBasedOnSize(emptyDots, R.drawable.drawable_empty_circle)
        setDotImagesBasedOnSize(filledDots, R.drawable.drawable_filled_circle)
    }

    private fun setDotImagesBasedOnSize(dots: List<ImageView>, imageRessource: Int) {
        dots.forEach { it.setImageResource(imageRessource) }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(DCPassCodePickerViewModel::class.java)
        // Listeners are attached here because the view from onCreateView already exists.
        buttonCodes.keys.forEach { button ->
            button?.setOnClickListener {
                buttonCodes[button]?.let { digit -> enteredDigits.add(digit) }
                onNewDigit()
            }
        }
        // On an empty list, delete still calls onNewDigit, which redraws the dots and hides the
        // error.
        view?.findViewById<IconButton>(R.id.fragment_passcode_picker_button_delete)?.setOnClickListener {
            if (enteredDigits.isNotEmpty()) {
                enteredDigits.removeAt(enteredDigits.size - 1)
            }
            onNewDigit()
        }

        // Picks up the code and the wrong flag left by the previous showing of this screen.
        previousPassCode = getLoginStateVM().passcode
        if (getLoginStateVM().isPassCodeWrong) {
            view?.findViewById<TextView>(R.id.fragment_passcode_picker_error)?.visibility = View.VISIBLE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_passcode_picker, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
