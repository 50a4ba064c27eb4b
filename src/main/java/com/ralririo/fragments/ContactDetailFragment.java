/*
 * Declares an empty fragment type that adds no members of its own to BaseFragment.
 */
package com.ralririo.fragments;

import com.ralririo.common.BaseFragment;

public class ContactDetailFragment extends BaseFragment {

}
