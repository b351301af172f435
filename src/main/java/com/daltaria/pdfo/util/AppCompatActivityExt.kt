/*
 * Extension helpers for activities and fragments. Fragment transactions are committed right after
 * being built, and the private transact helper applies a block to a fresh transaction before
 * committing it. Toolbar setup runs its block only when a support action bar exists. ViewModels
 * are looked up per activity or fragment. The file also hides the keyboard and launches activities
 * by type.
 */
package com.daltaria.pdfo.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.inputmethod.InputMethodManager
import androidx.annotation.IdRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders

fun AppCompatActivity.replaceFragmentInActivity(fragment: Fragment, frameId: Int) {
    val transaction = supportFragmentManager.beginTransaction()
    transaction.replace(frameId, fragment)
    transaction.commit()
}

fun AppCompatActivity.addFragmentToActivity(fragment: Fragment, tag: String) {
    // add with only a tag gives no container id, so the fragment is not placed in any layout view.
    return supportFragmentManager.transact {
        add(fragment, tag)
    }
}

fun AppCompatActivity.setupActionBar(@IdRes toolbarId: Int, action: ActionBar.() -> Unit) {
    setSupportActionBar(findViewById(toolbarId))
    // The block runs only if setSupportActionBar left a non-null support action bar.
    supportActionBar?.run {
        action()
    }
}

/**
 * For the same class and the same owner, ViewModelProviders returns the same ViewModel instance
 * again.
 */
fun <T : ViewModel> AppCompatActivity.obtainViewModel(viewModelClass: Class<T>): T =
    ViewModelProviders.of(this).get(viewModelClass)

fun <T : ViewModel> Fragment.obtainViewModel(viewModelClass: Class<T>): T =
    ViewModelProviders.of(this).get(viewModelClass)

private inline fun FragmentManager.transact(action: FragmentTransaction.() -> Unit) {
    beginTransaction().apply(action).commit()
}

fun AppCompatActivity.hideSoftKeyboard() {
    // With no focused view there is no window token, so the function returns and does nothing.
    val currentFocus = currentFocus ?: return
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
}

inline fun <reified T : Activity> Activity.launchActivity(
    requestCode: Int? = null,
    intentAction: Intent.() -> Unit = {}
) {
    val intent = Intent(this, T::class.java)
    intent.apply(intentAction)
    // A non-null requestCode starts the activity for a result, and a null one falls through the
    // elvis to a plain startActivity.
    requestCode?.let {
        startActivityForResult(intent, it)
    } ?: startActivity(intent)
}

inline fun <reified T : Activity> Fragment.launchActivity(
    requestCode: Int? = null,
    intentAction: Intent.() -> Unit = {}
) {
    // requireContext throws if the fragment is not attached to a context.
    val intent = Intent(requireContext(), T::class.java)
    intent.apply(intentAction)
    requestCode?.let {
        startActivityForResult(intent, it)
    } ?: startActivity(intent)
}
