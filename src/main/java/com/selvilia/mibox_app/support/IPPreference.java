/*
 * A preference that edits an IPv4 address as four number fields in a dialog and stores it as a
 * dotted string under the preference key. onBindDialogView finds the fields, limits each to 0-255
 * and fills them from the stored value. showDialog then attaches a watcher that enables OK only
 * while every field has text. onDialogClosed joins the fields when OK is chosen. super.showDialog
 * binds the dialog view before returning, so the fields are set by the time showDialog attaches
 * the watcher.
 */
package com.selvilia.mibox_app.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.selvilia.mibox_app.R;

public class IPPreference extends DialogPreference {

	private String ip;
	private EditText one;
	private EditText two;
	private EditText three;
	private EditText four;
	private Button mOkButton;
	
	public void setIP(String ip)
	{		
		this.ip = ip;
	}
	
	@Override
	protected View onCreateDialogView() {
		return super.onCreateDialogView();
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) { 
		return super.onCreateView(parent); 
	}
	
	@Override
	protected void onBindView(View view) { 
		super.onBindView(view);
		
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// When the user selects "OK", persist the new value
		if (!positiveResult) {
			return;
		}
				
		SharedPreferences.Editor editor = getEditor();
		// Each part goes through Integer.parseInt, which drops leading zeros, so "007" is saved as
		// 7. OK is only enabled while all four fields have text, so no part is empty here.
		editor.putString(getKey(), Integer.parseInt(one.getText().toString())+
				"."+Integer.parseInt(two.getText().toString())+
				"."+Integer.parseInt(three.getText().toString())+
				"."+Integer.parseInt(four.getText().toString()));
		
		editor.commit();
		
		super.onDialogClosed(positiveResult);
	}
	
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		
		// The button exists only once super.showDialog has shown the dialog, so it is looked up
		// here and not in onBindDialogView.
		mOkButton = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
		
		one.addTextChangedListener(textWatcher);
		two.addTextChangedListener(textWatcher);
		three.addTextChangedListener(textWatcher);
		four.addTextChangedListener(textWatcher);
	}
	
	// enables the OK button only while all four fields are filled
	private TextWatcher textWatcher = new TextWatcher() {

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	
	    	if(one.length() >0 && two.length() >0 && three.length() >0 && four.length() >0)
	    		mOkButton.setEnabled(true);
	    	else
	    		mOkButton.setEnabled(false);
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    @Override
	    public void afterTextChanged(Editable editable) {
	    }
	};
	
	@Override
	protected void onBindDialogView(View view) {
		one = (EditText) view.findViewById(R.id.ip_one);
		two = (EditText) view.findViewById(R.id.editText2);
		three = (EditText) view.findViewById(R.id.editText3);
		four = (EditText) view.findViewById(R.id.editText4);


		// One filter instance is shared by all four fields.
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilterMinMax(0, 255);
		one.setText("123");
		one.setFilters(filters);
		two.setFilters(filters);
		three.setFilters(filters);
		four.setFilters(filters);
		
		// With no stored value the fields show 0.0.0.0. Otherwise the value must have four
		// dot-separated parts, or indexing ipa throws.
		String storedIp = getSharedPreferences().getString(getKey(), "");		
		
		Log.i("tmpIP", storedIp+" len = "+storedIp.length());
		
		
		if(storedIp.equals(""))
		{
			one.setText("0");
			two.setText("0");
			three.setText("0");
			four.setText("0");
		}
		else
		{
		String ipa[] = storedIp.split("\\.");
		
		one.setText(ipa[0]);
		two.setText(ipa[1]);
		three.setText(ipa[2]);
		four.setText(ipa[3]);
		}
		
		
		

		super.onBindDialogView(view);
	}
	
	public IPPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setDialogLayoutResource(R.layout.ip_dialog);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);

		setDialogIcon(null);
	}
	
	@Override
	public void setSummary(CharSequence summary) {
		ip = summary.toString();		
	    super.setSummary(summary);
	}

	/**
	 * Accepts an edit only if the field's current text followed by the new characters parses to a
	 * number within the bounds; returning "" rejects the typed characters.
	 */
	public class InputFilterMinMax implements InputFilter {

	    private int min, max;

	    public InputFilterMinMax(int min, int max) {
	        this.min = min;
	        this.max = max;
	    }

	    public InputFilterMinMax(String min, String max) {
	        this.min = Integer.parseInt(min);
	        this.max = Integer.parseInt(max);
	    }

	    @Override
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        try {
	            // source is appended to the whole current text regardless of cursor position. With
	            // "25" in the field, typing "6" gives 256 and is rejected, while "5" gives 255 and
	            // is accepted. Deletions pass an empty source, so the check uses the text before
	            // the deletion.
	            int input = Integer.parseInt(dest.toString() + source.toString());
	            if (isInRange(min, max, input))
	                return null;
	        } catch (NumberFormatException nfe) { }
	        return "";
	    }

	    private boolean isInRange(int bound1, int bound2, int value) {
	        // The bounds may be given in either order; (255, 0) accepts the same values as (0,
	        // 255).
	        return bound2 > bound1 ? value >= bound1 && value <= bound2 : value >= bound2 && value <= bound1;
	    }
	}	

}
