/*
 * A dialog with Purchase and Cancel buttons. Purchase calls the supplied InAppPurchaseClick
 * callback if one was given and leaves the dialog open; Cancel dismisses it.
 */
package com.example.ralririo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.vips.ralririo.R;

public class InAppPurchaseDialog extends Dialog implements View.OnClickListener {
    private InAppPurchaseClick inAppPurchaseClick;
	public InAppPurchaseDialog(Context context,InAppPurchaseClick click) {
		super(context);
		inAppPurchaseClick = click;
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_purchase);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		findViewById(R.id.btnCancelPurchase).setOnClickListener(this);
		findViewById(R.id.btnPurchase).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if(view == findViewById(R.id.btnPurchase)){
            if(inAppPurchaseClick != null){
                inAppPurchaseClick.onInAppPurchaseClicked();
            }
		} else
		if(view == findViewById(R.id.btnCancelPurchase)){
			dismiss();
		}
		
	}

    /**
     * Implemented by the dialog's owner to start the purchase when the Purchase button is tapped.
     */
    public interface InAppPurchaseClick{
        public void onInAppPurchaseClicked();
    }
}
