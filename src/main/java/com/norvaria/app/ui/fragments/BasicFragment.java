/*
 * Gives the app's fragments three shared helpers: releasing the ButterKnife binding when the view
 * is destroyed, tinting the activity's status bar, and swapping a fragment into a given container.
 * Subclasses store the Unbinder returned by ButterKnife.bind in mButterKnifeBinderHolder so that
 * onDestroyView can release it.
 */
package com.norvaria.app.ui.fragments;

import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.Unbinder;

public abstract class BasicFragment extends Fragment
{
	protected Unbinder mButterKnifeBinderHolder;
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		if(mButterKnifeBinderHolder != null)
		{
			mButterKnifeBinderHolder.unbind();
		}
	}
	
	protected void setStatusBarColor(int color)
	{
		// Window.setStatusBarColor exists only from API 21, so on older versions the theme's
		// colour stays.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getActivity().getWindow();
			
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(color);
		}
	}
	
	public void loadFragment(Fragment fragment, int idMainContainer)
	{
		FragmentManager fragmentManager;
		FragmentTransaction fragmentTransaction;
		
		fragmentManager = getActivity().getSupportFragmentManager();
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(idMainContainer, fragment);
		// commitAllowingStateLoss lets the replace go through even after the activity has saved
		// its state, but the change can then be lost if the activity is restored.
		fragmentTransaction.commitAllowingStateLoss();
	}
}
