/*
 * Handles a scanned text barcode by looking it up on a server, then shows a stock-entry dialog and
 * posts the entry back. The constructor picks a device identifier. When a registration key is
 * stored, it starts httpTask, whose background HttpPost parses the reply into instance fields that
 * onPostExecute and stock_Dialog later read on the main thread. Confirming the dialog starts
 * httpTask2, whose HttpPost2 sends the entry using it_name, it_code and mart_id from the lookup,
 * so an update only follows a matched lookup. Each path ends by restarting CaptureActivity with
 * the static BUTN_TEXT as the "PDTEXT_URL" extra, and without a stored key only the password
 * prompt appears.
 */
package com.lanletix.j2box.client.android.result;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.lanletix.j2box.client.android.CaptureActivity;
import com.lanletix.j2box.client.android.R;
import com.lanletix.j2box.client.result.ParsedResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public final class TextResultHandler extends ResultHandler {
	
  /**
   * Static, so the value chosen by the latest constructor is shared by every instance and sent as
   * the "pn" form field and URL parameter.
   */
  static String myNum;
  
  //필드 변수 선언
  static Context mContext; //하부 intent로 연결하기 위해 static 선언 entent.class안에서
  /**
   * Resource ids in the same order as the indices in handleButtonPress; getButtonCount drops the
   * last one when no custom product search is configured.
   */
  private static final int[] buttons = {
	    R.string.button_web_search,
	    R.string.button_share_by_email,
	    R.string.button_share_by_sms,
	    R.string.button_custom_product_search
    };
  
  /**
   * Static and shared: after a matched lookup it holds the page URL built by HttpPost, after an
   * update the raw HttpPost2 reply, and null after either request throws.
   */
  public static String BUTN_TEXT = null;
  

  public TextResultHandler(Activity activity, ParsedResult result) {
    super(activity, result);
    
    // Stored first, because the permission checks and ANDROID_ID reads below all go through
    // mContext.
    mContext = activity; 
    
    //핸드폰 번호 가져오기
    
    try {
		  TelephonyManager tMan = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			// The ANDROID_ID fallback here is taken only when all three permissions are denied; if
			// any one of them is granted, getLine1Number is tried instead.
			if (ActivityCompat.checkSelfPermission(TextResultHandler.mContext, android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(TextResultHandler.mContext, android.Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(TextResultHandler.mContext, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				myNum = Settings.Secure.getString(TextResultHandler.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);   //고유ID
				return;
			}else{
				String n1Number = tMan.getLine1Number(); //전화번호
				
				// A number of seven or more characters is kept; for example "5551234" is used,
				// while "12345" or a null number falls back to ANDROID_ID.
				if(n1Number != null && n1Number.length()>6){
		        	myNum = n1Number;
		        }else{
		        	myNum = Settings.Secure.getString(TextResultHandler.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);   //고유ID
		        }

			}
        } catch (Exception e) {
        	// Any exception while reading the number also ends with ANDROID_ID, so the "pn" value
        	// sent later does not depend on telephony access.
        	myNum = Settings.Secure.getString(TextResultHandler.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);   //고유ID
        }  
    //핸드폰 번호 가져오기 끝
    
    // 등록키가 있으면 바코드 전송, 없으면 비밀번호 입력
    prefs = PreferenceManager.getDefaultSharedPreferences(TextResultHandler.mContext);
    // prefs is assigned just above because the RDialog Ok handler and the stock dialog listeners
    // write through it. The lookup gets the scanned text as barcode, the stored key as the "at"
    // value and "AR" as the "ar" value.
    if(getReg_key(TextResultHandler.mContext) != null) {
      if(result.toString() != null){ 
	     	new httpTask().execute(result.toString(),getReg_key(TextResultHandler.mContext),"AR");
    	}
    }else{
    	// With no key stored, this scan is not looked up at all; the key saved from the prompt is
    	// read by the constructor of the next handler.
    	RDialog("str");
    }
    	// 상품가격 (구매/판매/반품) 라디오버튼 그룹 유지
         RadioG = getRadioG(TextResultHandler.mContext);
         Log.e("TextResultHandler", "웹전송 com.oh.j2box.client.android.result.TextResultHandler 비번 설정은 웹에서 pref 값으로 받기");
    	// result.toString() 참조바코드값
    	Log.e("TextResultHandler", result.toString()+"@@@@@@@@@@ / "+"getReg_key="+(getReg_key(TextResultHandler.mContext) != null ? "***" : null));
  	}	

  @Override
  public int getButtonCount() {
    // Returns 4 when a custom product search is configured and 3 otherwise, which hides the button
    // at index 3.
    return hasCustomProductSearch() ? buttons.length : buttons.length - 1;
  }

  @Override
  public int getButtonText(int index) {
    return buttons[index];
  }

  @Override
  public void handleButtonPress(int index) {
    ParsedResult result = getResult();
    String contents = result.getDisplayResult();
    // Index 3 can only arrive when getButtonCount returned 4; the displayed text is filled into
    // the custom search URL before opening it.
    switch (index) {
      case 0:
        webSearch(contents);
        break;
      case 1:
        shareByEmail(contents);
        break;
      case 2:
        shareBySMS(contents);
        break;
      case 3:
        openURL(fillInCustomSearchURL(contents));
        break;
    }
  }
  
  //=================================================================================================================================================
  //아래소스는 재고확인하기 소스
  //정보 일부 전송하기.
  SharedPreferences prefs;
  /**
   * Set only when the lookup reply held a product name; httpTask.onPostExecute reads null as no
   * match.
   */
  private String R_URL = null;
	/**
	 * it_name, it_code and mart_id are set together by HttpPost on a match, then read by
	 * stock_Dialog for display and by HttpPost2 for the update form.
	 */
	private String it_name  = null;
	private String it_code = null;
	private String mart_id = null;
	/**
	 * Summary text built when the entry dialog is confirmed; httpTask2 hands it back to the
	 * scanner, and HttpPost2 clears it when the update throws.
	 */
	private String PDTEXT = null;
	/**
	 * Set after the first confirmation, so a second Ok or Enter on the same dialog does not send
	 * the entry again.
	 */
	private String PDTEXT2 = null;
	/**
	 * The chosen radio button id, 0 to 4, loaded from and saved to the "RadioG" preference and
	 * sent as "radiog".
	 */
	private int RadioG  = 0;
	private String box_s_name = null;

	/**
	 * Asks for the access password and, on Ok, stores the typed text as "Reg_key", which
	 * getReg_key reads; nothing is sent from here, so the key only takes effect on the next scan.
	 */
	public void RDialog(String aa) {	
	    AlertDialog.Builder alert_BL = new AlertDialog.Builder(mContext);    
	    alert_BL.setTitle("접속 비밀번호를 입력하세요.");                    
	    alert_BL.setMessage("비밀번호");

	    final EditText input = new EditText(mContext);
	    alert_BL.setView(input);
	    
	    alert_BL.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	                String value = input.getText().toString();
	                SharedPreferences.Editor editor = prefs.edit();
	                editor.putString("Reg_key", value);
	                // commit writes synchronously, so the key is already persisted when the dialog
	                // closes.
	                editor.commit();
	            }
	    });

	    alert_BL.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            dialog.dismiss();
	         }
	    });        
	    alert_BL.show();

	}	
	
	//Dialog(채팅창) 키값 제품등록 번호 읽어오기
	public static String getReg_key(Context context) {
	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	  // Returns null when no key has ever been saved, which is the case in which the constructor
	  // shows RDialog.
	  return prefs.getString("Reg_key", null);
	}
  
 //Dialog(구매/반품/판매) 라디오버튼 배경색 고정
 	public static int getRadioG(Context context) {
 	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
 	  // Defaults to 0, the id of the "매입" radio button in stock_Dialog.
 	  return prefs.getInt("RadioG",0);
	}

  private static String formValue(Object value) throws UnsupportedEncodingException {
    // String.valueOf turns null into the text "null" before encoding, and spaces become plus
    // signs; for example "a b&c" encodes to "a+b%26c".
    return URLEncoder.encode(String.valueOf(value), "UTF-8");
  }
  
  /**
   * Runs on the AsyncTask worker thread, because network calls are not allowed on the main thread.
   * Every exception is swallowed, so on failure the result fields stay as they were, the page URL
   * in BUTN_TEXT is cleared, and onPostExecute still runs.
   */
  public void HttpPost(String it_code,String mart_id,String ar){
	    try{
	      URL target = new URL("https://shop.example/app/barcode_lookup.php");
	      HttpURLConnection conn = (HttpURLConnection) target.openConnection();
	      conn.setDefaultUseCaches(false);
	      conn.setDoInput(true);
	      conn.setDoOutput(true);
	      conn.setRequestMethod("POST");
	      conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

	      StringBuffer buffer = new StringBuffer();
	      // The form body is assembled by hand, with each variable value URL-encoded and fixed
	      // values such as "PDA" appended as they are.
	      buffer.append("b_code").append("=").append(formValue(it_code)).append("&");
	      buffer.append("at").append("=").append(formValue(mart_id)).append("&");
	      buffer.append("mode").append("=").append("PDA").append("&");
	      buffer.append("pn").append("=").append(formValue(myNum)).append("&");
	      buffer.append("ver").append("=").append(formValue(CaptureActivity.Version)).append("&");
	      buffer.append("ar").append("=").append(formValue(ar));
	      
	      // Writing the body sends the POST; getInputStream below then blocks until the reply
	      // arrives.
	      OutputStreamWriter outStream = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
	      PrintWriter writer = new PrintWriter(outStream);
	      writer.write(buffer.toString());
	      writer.flush();

	      BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
	      StringBuilder builder = new StringBuilder();
	      String str;
	      while ((str = reader.readLine()) != null) {
	        // Each reply line gets a trailing newline, so the last split segment also ends with
	        // one.
	        builder.append(str + "\n");
	      }
	      String myResult  = builder.toString();
	      Log.e("connect", "바코드 넘버 = " + it_code);
	      Log.w("Result",myResult);

	    	// 제품명 데이터 잘라내기
	    	  boolean CS_name = false;
	    	   try{
	              // The reply counts as a possible match only if it contains the "##b_name"
	              // separator at all.
	              CS_name = myResult.contains("##b_name");
	            }catch(NullPointerException e){
	            }  
	    	   
	    	   String b_name_2 = null;
	    	   
	    	   if (CS_name){
	    		   try{
	                   // The reply splits into positional segments: 0 unit, 1 product name, 2
	                   // stock (also tested for the box marker), 3 purchase price, 4 store name.
	                   // For example "U##b_nameN##b_nameS##b_nameP##b_nameM" yields name N and
	                   // store M plus a newline; a shorter reply leaves the missing fields null
	                   // through the index catches.
	                   b_name_2 = myResult.split("##b_name")[1]; //잘짜른 제품매칭명
	                }catch(ArrayIndexOutOfBoundsException i){
	                   b_name_2 = null;
	                }
	                try{
	                    name_mart = myResult.split("##b_name")[4]; //잘짜른 매장명
	                }catch(ArrayIndexOutOfBoundsException i){
	                   name_mart = null;
	                }
	                try{
	                    jego_mart = myResult.split("##b_name")[2]; //잘짜른 매장재고
	                }catch(ArrayIndexOutOfBoundsException i){
	                   jego_mart = null;
	                }
	                try{
	                    buy_mart = myResult.split("##b_name")[3]; //잘짜른 매입단가
	                }catch(ArrayIndexOutOfBoundsException i){
	                    buy_mart = null;
	                }
	    	   }
	          
	    	  // Cleared before the match test so that a reply without a name leaves R_URL null,
	    	  // which onPostExecute reads as no match.
	    	  R_URL = null;
	    	  it_name = null;
	    	  this.it_code = null;
	    	  this.mart_id = null;
	    	  Log.w("###################Result",b_name_2+" / "+it_code);
	    	  // An empty name segment still passes, since only null is rejected; onPostExecute
	    	  // then sends names shorter than two characters back to the scanner instead of
	    	  // opening the dialog.
	    	  if(CS_name && b_name_2 != null){
	    	      // Both URLs carry the current RadioG as "radiog" and myNum as "pn"; BUTN_TEXT is
	    	      // the page later handed to the scanner.
	    	      R_URL = "https://shop.example/app/app_pda_update.php?it_name="+formValue(b_name_2)+"&it_code="+formValue(it_code)+"&mob="+"mob"+"&mart_id="+formValue(mart_id)+"&pn="+formValue(myNum)+"&radiog="+RadioG;
	              it_name = b_name_2;
	              this.no_name = b_name_2;
	              this.it_code = it_code;
	              this.mart_id = mart_id;
	              BUTN_TEXT = "https://shop.example/app/app_pda.php?m_item_title="+formValue(this.it_name)+"&m_item_code2="+formValue(this.it_code)+"&mob="+"mob"+"&pref="+formValue(this.mart_id)+"&pn="+formValue(myNum)+"&radiog="+RadioG;
	    		  try{
	                  // Segment 2 is read again for the box marker; with fewer than three segments
	                  // the test sees null and no box flag is set.
	                  b_name_2 = myResult.split("##b_name")[2]; //잘짜른 박스명식별
	               }catch(ArrayIndexOutOfBoundsException i){
	                  b_name_2 = null;
	               }  
	    		  boolean CS_name_b = false;
	    		  try{
	    			  CS_name_b = b_name_2.contains("@BOX@");
	               }catch(NullPointerException e){
	            	   CS_name_b = false;
	               }  
	    		  if (CS_name_b && b_name_2 != null) this.box_s_name = "BOX";
	    		  // buffer 바코드 UNIT 데이터 잘라내기
	    	        try{
	    	            // UNIT is only taken on a match, so on no match it keeps whatever it held
	    	            // before.
	    	            UNIT = myResult.split("##b_name")[0]; //잘짜른
	    	        }catch(ArrayIndexOutOfBoundsException i){
	    	            UNIT = null;
	    	        }      
	    	    }
	    }catch(Exception e){ BUTN_TEXT = null; }
  }
  
  
 /**
  * Posts the stock entry using the lookup fields, so it needs a prior matched HttpPost; gego is
  * the quantity, etc the note and valueBuy the purchase price, in the order httpTask2 passes them.
  */
 public void HttpPost2(String gego, String etc, String valueBuy){ 	    
	  try{
	    URL target = new URL("https://shop.example/app/app_pda_update.php");
	    HttpURLConnection conn = (HttpURLConnection) target.openConnection();
	    conn.setDefaultUseCaches(false);
	    conn.setDoInput(true);
	    conn.setDoOutput(true);
	    conn.setRequestMethod("POST");
	    conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

	    StringBuffer buffer = new StringBuffer();
	    
	    buffer.append("it_name").append("=").append(formValue(it_name)).append("&");
	    buffer.append("it_code").append("=").append(formValue(it_code)).append("&");
	    buffer.append("mob").append("=").append("mob").append("&");
	    buffer.append("pn").append("=").append(formValue(myNum)).append("&");
	    buffer.append("it_gego").append("=").append(formValue(gego)).append("&");
	    buffer.append("it_etc").append("=").append(formValue(etc)).append("&");
	    // RadioG is appended as a plain integer, which needs no encoding.
	    buffer.append("radiog").append("=").append(RadioG).append("&");
	    buffer.append("value_buy").append("=").append(formValue(valueBuy)).append("&"); 
	    buffer.append("mart_id").append("=").append(formValue(mart_id));
	      
	    OutputStreamWriter outStream = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
	    PrintWriter writer = new PrintWriter(outStream);
	    writer.write(buffer.toString());
	    writer.flush();

	    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
	    StringBuilder builder = new StringBuilder();
	    String str;
	    while ((str = reader.readLine()) != null) {
	      builder.append(str + "\n");
	    }
	    String myResult  = builder.toString();
	    Log.w("Result",myResult);
	    // This overwrites the page URL that HttpPost stored. After an update, BUTN_TEXT holds the
	    // server's reply text instead. A failed update clears it and PDTEXT, shown as 등록실패.
	    BUTN_TEXT = myResult;
	  }catch(Exception e){ BUTN_TEXT = null; PDTEXT = null; }
 }
 
 // Dialog(구매/반품/판매) 창
  public void stock_Dialog(String bcode) {
    // Builds the entry dialog from the fields HttpPost filled; the title uses the field it_code.
    final AlertDialog.Builder alert_BL = new AlertDialog.Builder(mContext);
    String temp = mart_id;
    // The store name from reply segment 4 replaces mart_id in the title whenever the reply held
    // one.
    if(name_mart != null){
    	temp = name_mart;
    }   
    
    alert_BL.setTitle(temp+" - "+it_code);
    // Any lookup field that stayed null shows up as the text "null" in this message, for example
    // when the reply had no stock segment.
    alert_BL.setMessage(it_name+"\n"+UNIT+"\n"+jego_mart+"\n항목을 확인후 입력하세요.\n발주|매입|반품 요청\n비고 또는 유통기한 조사");
    	
    final LinearLayout linearLayout = new LinearLayout(mContext);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    RadioButton btn1 = new RadioButton(mContext); 
    // Button ids are set by hand to 0 to 4 so that the saved RadioG value can be passed straight
    // to check and compared with checkedId in the listener.
    btn1.setId(2);
    btn1.setText("발주");
    if(RadioG == 2) btn1.setTextColor(Color.rgb(255, 0, 0)); //red
    final RadioButton radioButton1= btn1; 
    RadioButton btn2 = new RadioButton(mContext); 
    btn2.setId(0);
    btn2.setText("매입");
    if(RadioG == 0) btn2.setTextColor(Color.rgb(255, 0, 0)); //red
    final RadioButton radioButton2= btn2; 
    RadioButton btn3 = new RadioButton(mContext); 
    btn3.setId(1);
    btn3.setText("반품");
    if(RadioG == 1) btn3.setTextColor(Color.rgb(255, 0, 0)); //red
    final RadioButton radioButton3= btn3; 
    RadioButton btn4 = new RadioButton(mContext); 
    btn4.setId(3);
    btn4.setText("행사");
    if(RadioG == 3) btn4.setTextColor(Color.rgb(255, 0, 0)); //red
    final RadioButton radioButton4= btn4; 
    RadioButton btn5 = new RadioButton(mContext); 
    btn5.setId(4);
    btn5.setText("가격표");
    if(RadioG == 4) btn5.setTextColor(Color.rgb(255, 0, 0)); //red
    final RadioButton radioButton5= btn5;
    final RadioGroup rgroup = new RadioGroup(mContext); 
    // The group holds the buttons with ids 2, 0, 1 and 4, in that order; radioButton4, with id 3,
    // is recolored in the listener but not added.
    rgroup.addView(radioButton1); 
    rgroup.addView(radioButton2); 
    rgroup.addView(radioButton3);
    rgroup.addView(radioButton5);
    // Preselects the saved choice; with the default 0 this is "매입".
    rgroup.check(RadioG); 
    rgroup.setOrientation(RadioGroup.HORIZONTAL); 
    linearLayout.addView(rgroup);
    rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
    { 
       @Override 
       public void onCheckedChanged(RadioGroup group, int checkedId) { 
       
           // Each branch paints the chosen label red and the other four white; the choice is then
           // saved at once, so it persists even if the dialog is cancelled.
           if(checkedId==0){ 
               radioButton2.setTextColor(Color.rgb(255, 0, 0)); //red
               radioButton3.setTextColor(Color.rgb(255, 255, 255)); //white 
               radioButton1.setTextColor(Color.rgb(255, 255, 255)); 
               radioButton4.setTextColor(Color.rgb(255, 255, 255));
               radioButton5.setTextColor(Color.rgb(255, 255, 255));
           }else if(checkedId==1){ 
               radioButton3.setTextColor(Color.rgb(255, 0, 0)); //red
               radioButton2.setTextColor(Color.rgb(255, 255, 255)); //white  
               radioButton1.setTextColor(Color.rgb(255, 255, 255)); 
               radioButton4.setTextColor(Color.rgb(255, 255, 255));
               radioButton5.setTextColor(Color.rgb(255, 255, 255));
           }else if(checkedId==2){ 
               radioButton1.setTextColor(Color.rgb(255, 0, 0)); //red
               radioButton3.setTextColor(Color.rgb(255, 255, 255)); //white 
               radioButton2.setTextColor(Color.rgb(255, 255, 255)); 
               radioButton4.setTextColor(Color.rgb(255, 255, 255));
               radioButton5.setTextColor(Color.rgb(255, 255, 255));
           }else if(checkedId==3){ 
               radioButton4.setTextColor(Color.rgb(255, 0, 0)); //red
               radioButton3.setTextColor(Color.rgb(255, 255, 255)); //white 
               radioButton2.setTextColor(Color.rgb(255, 255, 255)); 
               radioButton1.setTextColor(Color.rgb(255, 255, 255));
               radioButton5.setTextColor(Color.rgb(255, 255, 255));
           }else if(checkedId==4){ 
               radioButton5.setTextColor(Color.rgb(255, 0, 0)); //red
               radioButton3.setTextColor(Color.rgb(255, 255, 255)); //white 
               radioButton2.setTextColor(Color.rgb(255, 255, 255)); 
               radioButton1.setTextColor(Color.rgb(255, 255, 255));
               radioButton4.setTextColor(Color.rgb(255, 255, 255));
           }
           SharedPreferences.Editor editor = prefs.edit();
           editor.putInt("RadioG", checkedId);
           editor.commit();
       } 
    });
    
    final EditText quantityBox = new EditText(mContext);
    quantityBox.setHint("발주|매입|반품 요청 수량");
    quantityBox.setLines(1);
    // Numeric input only, so the quantity arrives as digits or as an empty string.
    quantityBox.setInputType(InputType.TYPE_CLASS_NUMBER);
    linearLayout.addView(quantityBox);
    
    final EditText buy_mart_Box = new EditText(mContext);
    buy_mart_Box.setHint("매입단가 "+buy_mart+" (미입력시)");
    buy_mart_Box.setLines(1);
    buy_mart_Box.setInputType(InputType.TYPE_CLASS_NUMBER);
    linearLayout.addView(buy_mart_Box);
    
    final EditText descriptionBox = new EditText(mContext);
    descriptionBox.setHint("비고|유통기한(220131)");
    descriptionBox.setLines(1);
    linearLayout.addView(descriptionBox);

    
    alert_BL.setView(linearLayout);
    
    alert_BL.setPositiveButton(" - - Ok - - ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
             	InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
             	imm.hideSoftInputFromWindow(quantityBox.getWindowToken(), 0);            	        	
                String value = quantityBox.getText().toString();   
                String etc = descriptionBox.getText().toString(); 
                String value2 = buy_mart_Box.getText().toString();
                // An empty price box falls back to the purchase price from the lookup reply, if it
                // held one.
                if(value2.isEmpty() && buy_mart != null){ value2 = buy_mart; }
               
                // 구매/판매/반품 체크된 라디오버튼 bBtn 반환
                int bBtn = rgroup.getCheckedRadioButtonId();
                // getCheckedRadioButtonId returns -1 when nothing is checked; then no label below
                // matches, rghd stays null and the entry is refused with the failure toast.
                RadioG = bBtn;
                 //매입/판매/반품 체크정보 저장
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("RadioG", RadioG);
                editor.commit(); 
                 
                // Maps the id to its label: 2 "발주", 0 "매입", 1 "반품", 3 "행사", 4 "가격표".
                String rghd = null;
                if(RadioG == 2)rghd = "발주 ";
                if(RadioG == 0)rghd = "매입 ";
                if(RadioG == 1)rghd = "반품 ";
                if(RadioG == 3)rghd = "행사 ";
                if(RadioG == 4)rghd = "가격표 ";
                
                // 바코드전송 웹 전송 값 Dialog 제품1명 입력수량 (텍스트 뽑아내기)
                PDTEXT = mart_id+" - "+it_code+"\n"+it_name+"\n"+rghd+"입력수량: "+value+"매입단가: "+value2+"\n규격:"+UNIT+"\n비고|유통기한: "+etc; 
     
	               // Sends only on the first confirmation with a known type; PDTEXT is built
	               // before the task starts so httpTask2 can hand it to the scanner.
	               if(PDTEXT2 == null && rghd != null){
	            	   new httpTask2().execute(value, etc, value2);
	               }else{
	            	    Toast.makeText(mContext.getApplicationContext(), it_name+"\n등록실패", Toast.LENGTH_LONG).show();
	          	        mPlayer_error();
	                }
               // 중복 프로그램 실행 방지
               PDTEXT2 = mart_id+" - "+it_code+"\n"+it_name+"\n"+rghd+"입력수량: "+value+"매입단가: "+value2+"\n규격:"+UNIT+"\n비고|유통기한: "+etc;
            }
       });
       alert_BL.setNegativeButton(" - - Cancel - - ", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int whichButton) {
        	   InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        	   imm.hideSoftInputFromWindow(quantityBox.getWindowToken(), 0);  
        	   
        	    // Cancel returns to the scanner with BUTN_TEXT, which at this point still holds
        	    // the page URL from the lookup.
        	    Intent intent = new Intent(mContext, CaptureActivity.class);
                intent.putExtra("PDTEXT_URL", BUTN_TEXT); 
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);  
        	   
               dialog.dismiss();
         }
       });

       alert_BL.setOnKeyListener(new DialogInterface.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface arg0,int keyCode, KeyEvent event) {
                // onKey is called for both the press and the release of Enter; the first call sets
                // PDTEXT2, so the second is skipped by this test.
                if (keyCode == KeyEvent.KEYCODE_ENTER && PDTEXT2 == null) {
                	InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                	imm.hideSoftInputFromWindow(quantityBox.getWindowToken(), 0);  
                	
                	String value = quantityBox.getText().toString();   
                    String etc = descriptionBox.getText().toString();
                    String value2 = buy_mart_Box.getText().toString();
                    if(value2.isEmpty() && buy_mart != null){ value2 = buy_mart; }
                    
                    // 구매/판매/반품 체크된 라디오버튼 bBtn 반환
                    int bBtn = rgroup.getCheckedRadioButtonId();
                    RadioG = bBtn;
                     //매입/판매/반품 정보 저장
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("RadioG", RadioG);
                    editor.commit(); 
                     
                    String rghd = null;
                    if(RadioG == 2)rghd = "발주 ";
                    if(RadioG == 0)rghd = "매입 ";
                    if(RadioG == 1)rghd = "반품 ";
                    if(RadioG == 3)rghd = "행사 ";
                    if(RadioG == 4)rghd = "가격표 ";
                    
                    // Unlike the Ok path, Enter clears BUTN_TEXT before sending; HttpPost2 sets it
                    // again from the reply or leaves it null on failure.
                    BUTN_TEXT = null;
                    // 바코드전송 웹 전송 값 Dialog 제품1명 입력수량 (텍스트 뽑아내기)
                    PDTEXT = mart_id+" - "+it_code+"\n"+it_name+"\n"+rghd+"입력수량: "+value+"매입단가: "+value2+"\n규격:"+UNIT+"\n비고|유통기한: "+etc; 
         
           	           if(PDTEXT2 == null && rghd != null){
           	            	   new httpTask2().execute(value, etc, value2);
           	           }else{
           	            	   Toast.makeText(mContext.getApplicationContext(), it_name+"\n등록실패", Toast.LENGTH_LONG).show();
           	          	       mPlayer_error();
               }
           // 중복 프로그램 실행 방지
           PDTEXT2 = mart_id+" - "+it_code+"\n"+it_name+"\n"+rghd+"입력수량: "+value+"매입단가: "+value2+"\n규격:"+UNIT+"\n비고|유통기한: "+etc;
              
                    }
                // Returning false leaves the key to normal dialog handling, so Enter still reaches
                // the focused field.
                return false;
            }
        });
       
       
       alert_BL.show();
       // Focus goes to the quantity box and the keyboard is forced open, so the entry can be typed
       // right away.
       quantityBox.requestFocus();
       InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
       imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
     }//Dialog 끝

  /**
   * Runs HttpPost off the main thread and routes its outcome on the main thread; params are
   * barcode, registration key and mode, in that order.
   */
  private class httpTask extends AsyncTask<String, Void, Void> {
    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... params) {
      HttpPost(params[0],params[1],params[2]);
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      // A match flagged as a box, either by the name "BOX" or by the marker in segment 2, skips
      // the dialog and returns to the scanner with a notice and the "BOX" extra.
      if(R_URL != null && it_name != null && ("BOX".equals(it_name) || "BOX".equals(box_s_name))){
    	  // 박스 보냄 
    	  mPlayer_box();
    	  Intent intent = new Intent(mContext, CaptureActivity.class);
    	  intent.putExtra("PDTEXT", it_name+" 상품입니다."); 
    	  intent.putExtra("BOX","BOX");
    	  intent.putExtra("PDTEXT_URL", BUTN_TEXT); 
    	  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	  mContext.startActivity(intent);
      }else
      if(R_URL != null){ 
	      // no_name is set together with R_URL, so it is non-null here; a name of two or more
	      // characters opens the entry dialog, and a shorter one returns to the scanner with the
	      // xx_mp sound.
	      if(no_name.length() > 1){
	    	  if(box_s_name != null)mPlayer_box();
	          stock_Dialog(it_code);
	          
	      }else{
	    	    mPlayer_xx();
	            Intent intent = new Intent(mContext, CaptureActivity.class);
	            intent.putExtra("PDTEXT_URL", BUTN_TEXT); 
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            mContext.startActivity(intent); 
          }
       }else{
	      	// No match or a failed request: back to the scanner with BUTN_TEXT as it currently
	      	// stands.
	      	Intent intent = new Intent(mContext, CaptureActivity.class);
	        intent.putExtra("PDTEXT_URL", BUTN_TEXT); 
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        mContext.startActivity(intent); 
       }
      // Cleared so that this lookup's box flag is not seen by a later lookup on the same instance.
      box_s_name = null;
    }
    
  }
  
  /**
   * Runs HttpPost2 off the main thread with quantity, note and price, then returns to the scanner
   * on the main thread.
   */
  private class httpTask2 extends AsyncTask<String, Void, Void> {
	    @Override
	    protected void onPreExecute()
	    {
	      super.onPreExecute();
	    }

	    @Override
	    protected Void doInBackground(String... params) {
	      HttpPost2(params[0],params[1],params[2]);
	      return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	
	      // BUTN_TEXT here is the raw HttpPost2 reply, or null if the update failed. It is shown as a
	      // toast and then handed to the scanner as PDTEXT_URL.
	      if(BUTN_TEXT != null)Toast.makeText(mContext.getApplicationContext(), BUTN_TEXT, Toast.LENGTH_LONG).show();
	      super.onPostExecute(result);
	        // PDTEXT is set before the task starts and cleared only when HttpPost2 throws, so null
	        // here means the update failed.
	        if(PDTEXT != null){
	        	Intent intent = new Intent(mContext, CaptureActivity.class);
	        	intent.putExtra("PDTEXT", PDTEXT); 
	        	intent.putExtra("PDTEXT_URL", BUTN_TEXT); 
	        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	mContext.startActivity(intent);
	        }else{
	        	Toast.makeText(mContext.getApplicationContext(), it_name+"\n등록실패", Toast.LENGTH_LONG).show();
	        	mPlayer_error();
	        	Intent intent = new Intent(mContext, CaptureActivity.class); 
	        	intent.putExtra("PDTEXT_URL", BUTN_TEXT); 
	        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	mContext.startActivity(intent);
	        }
          
	    }
	    
	  }
  
  /**
   * Plays the sound on a new thread and releases the player when playback ends, so each call
   * creates and owns its own MediaPlayer.
   */
  public void mPlayer_error(){
	  new Thread(new Runnable() {public void run() {       	
      		 MediaPlayer mp = MediaPlayer.create( TextResultHandler.mContext, R.raw.error_mp); 
             mp.setOnCompletionListener(MediaPlayer::release);
             mp.start();
     }}).start();
  }
  
  /**
   * Same pattern as mPlayer_error, with the box_mp sound.
   */
  public void mPlayer_box(){
	  new Thread(new Runnable() {public void run() {       	
     		 MediaPlayer mp = MediaPlayer.create( TextResultHandler.mContext, R.raw.box_mp); 
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
    }}).start();
 } 
  
  /**
   * Same pattern as mPlayer_error, with the xx_mp sound.
   */
  public void mPlayer_xx(){
	  new Thread(new Runnable() {public void run() {       	
     		 MediaPlayer mp = MediaPlayer.create( TextResultHandler.mContext, R.raw.xx_mp); 
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
    }}).start();
 }


  @Override
  public int getDisplayTitle() {
    return R.string.result_text;
  }
  
  /**
   * Opens the URL through the first activity that handles HTML views; when the query returns no
   * activities, nothing is opened.
   */
  public static void browserIntent(String urlCheck) {
      Uri uri = Uri.parse(urlCheck);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(uri, "text/html");

      PackageManager packageManager = TextResultHandler.mContext.getPackageManager();
      List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

      // 첫 번째로 찾은 브라우저만 사용
      for (ResolveInfo app : list) {
          boolean chrome = false;
          String name = app.activityInfo.name;
          try{  
              // A null activity name opens the store page for the "com.android.chrome" package and
              // then still reaches the second-choice intent below, because chrome stays false.
              chrome = name.contains("chrome");
          	}catch(NullPointerException e){
          		TextResultHandler.mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome")));
          		Toast.makeText(mContext, "Install Google Chrome", Toast.LENGTH_LONG).show();
          	}
          if (chrome) {
              // When the first match's activity name contains "chrome", that package's launch
              // intent is pointed at the same component with the URL.
              Intent launchIntent = packageManager.getLaunchIntentForPackage(app.activityInfo.packageName);
              ComponentName componentName =  new ComponentName(app.activityInfo.packageName, app.activityInfo.name);

              launchIntent.setAction(Intent.ACTION_VIEW);
              launchIntent.addCategory(Intent.CATEGORY_BROWSABLE);
              launchIntent.setComponent(componentName);
              try {
                  launchIntent.setData(uri);  
                  TextResultHandler.mContext.startActivity(launchIntent);
             
              } catch (ActivityNotFoundException e) {
            	  TextResultHandler.mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome")));
            	  Toast.makeText(mContext, "Install Google Chrome", Toast.LENGTH_LONG).show();
              }
          } else {
              // Otherwise the view intent is pinned to the "com.android.chrome" package.
              Intent secondChoice = new Intent(Intent.ACTION_VIEW, uri);
              secondChoice.setPackage("com.android.chrome");
              TextResultHandler.mContext.startActivity(secondChoice);
          }
        
          break;

      }
      // Only requests a garbage collection; the runtime may ignore the request.
      System.gc(); 
  } 
  
  /**
   * UNIT, name_mart, jego_mart and buy_mart are filled by HttpPost from reply segments 0, 4, 2 and
   * 3 and read by stock_Dialog.
   */
  String UNIT = null;
  /**
   * Mirrors the matched product name; httpTask.onPostExecute uses its length to decide whether the
   * entry dialog opens.
   */
  String no_name = null;
  String name_mart = null;
  String jego_mart = null;
  String buy_mart = null;
}
