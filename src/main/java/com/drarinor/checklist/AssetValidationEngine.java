/*
 * Decides whether a checklist item is unlocked, using an RSA public key read from a bundled DER
 * asset. A fixed set of id and name pairs is free. For other items, validateAccess joins id, name
 * and device ID into one string and checks an SHA1-with-RSA signature over it. The signature comes
 * from the caller or is fetched from a content provider. hasBoughtHandP applies this check to one
 * paid item, and generateFailDialog gives locked rows a listener that offers the purchase page.
 */
package com.drarinor.checklist;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;

import net.iharder.Base64;

public class AssetValidationEngine {
    /**
     * Stays null if the asset cannot be read or parsed; validateAccess then denies every item that
     * is not free.
     */
    PublicKey pubKey = null;
    Context context;

	public AssetValidationEngine(Context passed_context){
		context = passed_context;
        try {

            /* Read the .der file and parse out the public key */
            InputStream instream = context.getAssets().open("comprehensivekeypub.der");
            byte[] encodedKey = new byte[instream.available()];
            instream.read(encodedKey);


            X509EncodedKeySpec privateKeySpec = new X509EncodedKeySpec(encodedKey);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            pubKey = kf.generatePublic(privateKeySpec);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}

    /**
     * Reports ownership of the paid package by asking its key provider for the signature of item
     * 10; returns true only when that signature verifies.
     */
    public boolean hasBoughtHandP(Context context) {
        if (validateAccess(context, "10", "HEENT Exam", null,
                "content://com.drarinor.checklist.comprehensive.keyprovider/",
                null) == true) { 

            return true;
        } 
        return false;
    }

	public boolean validateAccess(Context context, String id, String name, byte[] signature, String intentname, Integer keyID) {
        // These are free, so they always return true.
        if (id.equals("1")) {
            if (name.equals("General History")) {
                return true;
            }
        } else if (id.equals("2")) {
            if (name.equals("General / Vital Signs Exam")) {
               return true;
            }
        } else if (id.equals("3")) {
            if (name.equals("Cardiac Exam")) {
               return true;
            }
        } else if (id.equals("7")) {
            if (name.equals("Pulmonary Exam")) {
               return true;
            }
        } else if (id.equals("15")) {
            if (name.equals("Abdominal Exam")) {
               return true;
            }
        } else if (id.equals("16")) {
            if (name.equals("Extremities Exam")) {
               return true;
            }
        } else if (id.equals("18")) {
            if (name.equals("Breast Exam")) {
               return true;
            }
        }
		
		// The device ID is part of the signed string, so a signature verifies only against the
		// device ID it was issued for.
		String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 

		if (pubKey == null) { return false; }

		String[] submittable = {id,name,deviceID};	
		// The parts are joined with no separators, e.g. id 10, name HEENT Exam and device ID d
		// give "10HEENT Examd".
		String signable = submittable[0]+submittable[1]+submittable[2];
		byte[] verifiable;
		try {
			verifiable = signable.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			// Well, that ought never to happen.  The UTF8 code page is mandatory
			return false;
		}
		// With no signature given, the provider at intentname is queried with the three parts as
		// the projection. Its first row must echo the signable string in column 1 and carry a
		// Base64 signature in column 2.
		if (signature == null || signature.length == 0) {
			try {
				ContentResolver resolver = context.getContentResolver();
				Cursor returned = resolver.query(Uri.parse(intentname),submittable,null,null,null);
				
				// returned can be null if there wasn't a provider to serve things back.
				if (returned == null || returned.getCount() == 0) { 
	                return false;
				}
				returned.moveToFirst();
				String returneddata = returned.getString(1);
				if (returneddata.equals(signable)) {
					String signature_b64encoded = returned.getString(2);
					signature = Base64.decode(signature_b64encoded);
				}
			} catch (Exception ex) {
				// A failed query or decode is swallowed here and leaves signature unchanged.
				;
			}
		}
	   	try {
			Signature sig_check = Signature.getInstance("SHA1WithRSA");
			sig_check.initVerify(pubKey);						
			sig_check.update(verifiable);
			if (!sig_check.verify(signature)) {
				return false;
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false; 
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return false;
		} catch (SignatureException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns a listener that opens a purchase dialog on the stored context. The positive button
	 * dismisses it and opens the package's marketplace page; the negative button only dismisses
	 * it.
	 */
	public View.OnClickListener generateFailDialog() {
    	return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder buyit_builder = new AlertDialog.Builder(context);
				buyit_builder.setTitle("Get this package");
				buyit_builder.setMessage(R.string.buyit);
				buyit_builder.setPositiveButton("Go To Marketplace", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
				    	Intent intent = new Intent(Intent.ACTION_VIEW);
			    		intent.setData(Uri.parse("market://details?id="+"com.drarinor.checklist.comprehensive"));
			    		arg0.dismiss();
				        try { 
				    		context.startActivity(intent);
				    	} catch (Exception ex) {
				        	// The Market may not be installed.
				        	;
				        }
					}
				});
				buyit_builder.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				});
				AlertDialog buyit = buyit_builder.create();
				buyit.show();
			}};
    }
	
}
