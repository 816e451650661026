/*
 * Shows the three sign-in choices and passes each one to the host AuthActivity. Facebook reuses
 * the current access token if one exists; otherwise it clicks the LoginButton, whose callback
 * sends the new token to the activity. Google clears the client's signed-in account, then starts
 * the sign-in intent from the activity, so the result arrives in AuthActivity.onActivityResult.
 * Email hands over to a separate fragment.
 */
package com.mirivia.ekismid.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.mirivia.ekismid.R
import com.mirivia.ekismid.utilities.AuthFragmentNavigator
import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import timber.log.Timber

class AuthFragment : Fragment() {

    /**
     * Set in onCreate, before onViewCreated attaches the listeners that use it; a host that is not
     * AuthActivity fails the cast.
     */
    private lateinit var activity: AuthActivity

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.facebookButton).setOnClickListener {
            val accessToken = AccessToken.getCurrentAccessToken()
            if (accessToken == null) {
                // With no token, the LoginButton's own login flow runs and reports through the
                // callback registered below.
                requireView().findViewById<LoginButton>(R.id.facebookLoginButton).performClick()
            } else {
                activity.handleFacebookAccessToken(accessToken)
            }
        }
        requireView().findViewById<Button>(R.id.googleButton).setOnClickListener {
            activity.mGoogleSignInClient.signOut()
            val signInIntent = activity.mGoogleSignInClient.signInIntent
            // Started from the activity rather than the fragment, so AuthActivity receives the
            // request code unchanged and can match REQUEST_CODE_SIGN_IN.
            activity.startActivityForResult(signInIntent, AuthActivity.REQUEST_CODE_SIGN_IN)
        }
        requireView().findViewById<Button>(R.id.emailButton).setOnClickListener {
            AuthFragmentNavigator.showCustomAuthFragment(activity)
        }

        requireView().findViewById<LoginButton>(R.id.facebookLoginButton).also {
            it.setReadPermissions("email", "public_profile")
            // Tied to the activity's callback manager, which only sees results because
            // AuthActivity forwards them.
            it.registerCallback(activity.mFacebookCallbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    Timber.tag(TAG).d("facebook:onSuccess:$loginResult")
                    activity.handleFacebookAccessToken(loginResult.accessToken)
                }

                // Cancel and error are only logged; no progress dialog has been opened yet, so
                // nothing needs closing.
                override fun onCancel() {
                    Timber.tag(TAG).d("facebook:onCancel")
                }

                override fun onError(error: FacebookException) {
                    Timber.tag(TAG).e(error)
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as AuthActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_auth, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "AuthFragment"
    }
}
