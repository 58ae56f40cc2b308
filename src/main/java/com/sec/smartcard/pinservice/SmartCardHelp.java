/*
 * Shows a help screen made of two text blocks, read from raw resources, with an image placed
 * between them. Each resource is read once into a fixed buffer and turned into a String using the
 * platform default charset.
 */
package com.sec.smartcard.pinservice;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class SmartCardHelp extends Activity {
    
	private TextView       mHelpTextIntro;
	private TextView       mHelpTextProcedure;
	private ImageView      mSmartcardImageView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smartcard_help);
		mHelpTextIntro = findViewById(R.id.helpText1);
		mHelpTextProcedure = findViewById(R.id.helpText2);
		byte[] helpIntro = new byte[1024];
		byte[] helpProc = new byte[1024];
		InputStream in_s = null;
		InputStream in_s2 = null;
		
        try {
        	Resources res = getResources();        	
 	      	in_s = res.openRawResource(R.raw.smartcard_help_introduction);	 	      	
 	      	// One read call fills at most 1024 bytes, so only that much of each resource is shown.
 	      	// Unused buffer bytes stay zero and are decoded along with the text.
 	      	in_s.read(helpIntro);
 	      	mHelpTextIntro.setText(new String(helpIntro));
 	      	
 	      	//setup Smartcard image
 	      	mSmartcardImageView = findViewById(R.id.smartcard_image);
 	 	    mSmartcardImageView.setImageResource(R.drawable.bluetooth_smartcard_connect);
 	    	      	
 	      	in_s2 = res.openRawResource(R.raw.smartcard_help_procedure);
 	      	in_s2.read(helpProc);
 	      	mHelpTextProcedure.setText(new String(helpProc));
 	      	
 	      	
        } catch (Exception e) {
        	// Any failure, including one on the second resource, overwrites the intro text with
        	// this message. Text already set for the procedure block stays.
        	mHelpTextIntro.setText("Error: can't show help.");
        } finally {
        	// Both resource streams are closed on every path.
        	try {
        		if (in_s != null) in_s.close();
        		if (in_s2 != null) in_s2.close();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
		
	}


}
