/*
 * Gives a TextView a context menu with two entries, copy to clipboard and share, and handles both
 * clicks. Menu items are matched by their title text, so the strings added in onCreateContextMenu
 * and those checked in onMenuItemClick must stay identical. Context and copyable can come from any
 * constructor or setter, but both must be set before a click or the click is declined.
 */
package com.drarinor.checklist;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class CopyText implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
	private TextView copyable;
	private Context context;
	
	
	public TextView getCopyable() {
		return copyable;
	}


	public void setCopyable(TextView copyable) {
		this.copyable = copyable;
	}


	public Context getContext() {
		return context;
	}


	public void setContext(Context context) {
		this.context = context;
	}


	public CopyText() {
		// Default constructor - doesn't do much by itself -- need to setCopyable afterwards
	}
	
	public CopyText(Context passed_context) {
		context = passed_context;
	}
	
	public CopyText(TextView passed_copyable) {
		copyable = passed_copyable;
	}

	public CopyText(Context passed_context, TextView passed_copyable) {
		context = passed_context;
		copyable = passed_copyable;
	}
	
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Registers this object as each item's listener, so both clicks come back to
		// onMenuItemClick.
		menu.add("Copy To Clipboard").setOnMenuItemClickListener(this);
		menu.add("Share with...").setOnMenuItemClickListener(this);
	}


	@SuppressWarnings("deprecation")
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Log.d("CopyText/onMenuItemClick", item.toString());
		// Returning false leaves the click unhandled.
		if (context == null || copyable == null) { 
			Log.d("CopyText/onMenuItemClick","nulls! Bailing.");
			return false;
		}
		if (item.toString().equals("Copy To Clipboard")) {
			ClipboardManager clipboard = (ClipboardManager) 
					context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			
			if (clipboard == null) {
				Log.e("CopyText","Could not find Clipboard Service.  Bailing");
				return false;
			}
			clipboard.setText(copyable.getText());
		} else if (item.toString().equals("Share with...")) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		    intent.setType("text/plain");
		    intent.putExtra(android.content.Intent.EXTRA_TEXT, copyable.getText());
		    getContext().startActivity(Intent.createChooser(intent, "Share with..."));
		} else {
			Log.e("CopyText","Invalid Menu Selection '"+item.toString()+"'");
		}
		// An unknown title is only logged but is still reported as handled.
		return true;
	}
}
