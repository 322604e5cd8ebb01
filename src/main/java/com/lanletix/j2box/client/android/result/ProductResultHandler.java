/*
 * Looks up a scanned product code on a remote server and, when the server knows the item, shows a
 * dialog where the user records an order, purchase, return or price-tag entry that is then posted
 * back. After picking a device identifier, and unless it returned early while doing so, the
 * constructor starts httpTask when a registration key is stored and otherwise asks for one with
 * RDialog. httpTask runs HttpPost on a worker thread, which fills the item fields from the
 * response; its onPostExecute then either returns to CaptureActivity or opens stock_Dialog.
 * Submitting that dialog builds the PDTEXT summary and starts httpTask2, whose HttpPost2 posts the
 * entry before control goes back to CaptureActivity with PDTEXT and BUTN_TEXT as extras. The
 * static mContext and BUTN_TEXT are shared by every handler, and the chosen entry type is kept in
 * default shared preferences under RadioG.
 */
package com.lanletix.j2box.client.android.result;

import android.Manifest;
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
import com.lanletix.j2box.client.result.ProductParsedResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

/**
 * Handles product barcodes, which encode just a simple string containing the UPC or EAN code of
 * the product.
 */
public final class ProductResultHandler extends ResultHandler {
  /**
   * Set to the update URL only when a lookup returns an item name, so onPostExecute of httpTask
   * treats a non-null value as a successful lookup.
   */
  private String R_URL=null; 
  /**
   * Item name, scanned code and registration key of the current lookup; HttpPost clears and
   * refills them, and stock_Dialog and HttpPost2 read them afterwards.
   */
  private String it_name=null; 
  private String it_code=null;
  private String mart_id=null;
  /**
   * PDTEXT is the summary that httpTask2 hands to the scanner, cleared when the upload fails;
   * PDTEXT2 is set after the first submit of the stock dialog so that any later submit in the same
   * handler is refused.
   */
  private String PDTEXT=null;
  private String PDTEXT2=null;
  /**
   * Static and overwritten by each constructor, so the static browserIntent and every dialog,
   * toast and sound use the activity of the most recently created handler.
   */
  static Context mContext= null;
  SharedPreferences prefs;
   /**
    * Selected entry type, which is also the radio button id: 0 매입, 1 반품, 2 발주, 3 행사, 4 가격표. It is
    * read from and written to preferences under RadioG.
    */
   private int RadioG=0;
   private String box_s_name=null;
   /**
    * Fields split out of the lookup response: unit, item name copy, mart name, stock text and buy
    * price. They are never cleared, so a response with fewer fields leaves any earlier values in
    * place.
    */
   String UNIT=null;
   String no_name=null;
   String name_mart=null;
   String jego_mart=null;
   String buy_mart=null;
    public static String BUTN_TEXT=null;
  /**
   * String ids for the result buttons, indexed the same way as the switch in handleButtonPress;
   * the last entry is dropped from the count when no custom product search is set.
   */
  private static final int[] buttons = {
	  R.string.button_web_search,
      R.string.button_product_search,
      R.string.button_custom_product_search
  };
  
 /**
  * Device identifier sent as pn with every request: the phone's line number when it is longer than
  * six characters, otherwise ANDROID_ID.
  */
 static String myNum;

  public ProductResultHandler(Activity activity, ParsedResult result, com.lanletix.j2box.Result rawResult) {
    super(activity, result, rawResult);
    mContext = activity;
      try  {

          // Chooses the identifier before any request starts, since both HttpPost and the URLs
          // built from it include myNum.
          TelephonyManager systemService = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

              // The line number is read only if at least one of the three permissions is granted;
              // when all three are denied, ANDROID_ID is used instead.
              if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED &&
                      ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED &&
                      ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)  {
                  // This return also ends the constructor, so in this case prefs stays unset and
                  // neither the lookup nor the password dialog is started.
                  myNum = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);return;
              } else {

                  String str = systemService.getLine1Number();

                  // For example a number of 7 or more characters, such as "0101234", is used as it
                  // is, while null or "12345" falls back to ANDROID_ID.
                  if (null != str && str.length() > 6) {
                      myNum = str;
                  } else {
                      myNum = Settings.Secure.getString(mContext.getContentResolver(),
                          Settings.Secure.ANDROID_ID);
                  }
          }
      } catch (Exception ex) {
          myNum = Settings.Secure.getString(mContext.getContentResolver(),
              Settings.Secure.ANDROID_ID);
           }

      prefs = PreferenceManager.getDefaultSharedPreferences(mContext);



      // With a stored key, the text of the parsed product is posted as b_code together with the
      // key and the mode "AR". Without a key, only the password dialog is shown; the key saved
      // there is read by later handlers, since this one starts no lookup.
      if (ProductResultHandler.getReg_key(mContext)!=null) {
        if (result.toString()!=null) {
              new httpTask().execute(result.toString(), ProductResultHandler.getReg_key(mContext), "AR");
         }
    }
      else {RDialog("str");}

      // Loads the stored entry type, defaulting to 0, which stock_Dialog uses to preselect and
      // highlight a button.
      RadioG=getRadioG(mContext);


      Log.e("ProductResultHandler", "웹전송 com.oh.j2box.client.android.result.ProductResultHandler 비번 설정은 웹에서 pref 값으로 받기");
      Log.e("ProductResultHandler", result.toString()+"@@@@@@@@@@"+rawResult.getBarcodeFormat().toString());
  }


    /**
     * Asks for the access password and stores it as Reg_key; the id argument is not read. Cancel
     * only closes the dialog, so no key is saved.
     */
    public void RDialog(String id)
    {    //대화상자 만들기
        AlertDialog.Builder ad  = new AlertDialog.Builder(mContext);
        //대화상자의 제목 설정
        ad.setTitle("접속 비밀번호를 입력하세요.");
        //대화상자의 내용 설정
        ad.setMessage("비밀번호");
        //입력을 받을 에디트 텍스트를 생성
        final EditText input1 = new EditText(mContext);
        //대화상자에 에디트 텍스트 설정
        ad.setView(input1);
        //대화상자에 OK버튼 추가 및 클릭이벤트 처리
        ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //에디트 텍스트에 입력된 값 얻기
                String result = input1.getText().toString();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("Reg_key",result);
                // commit writes synchronously, so getReg_key sees the new key as soon as the
                // dialog closes.
                editor.commit();
            }
        });
        //대화상자에 Cancel버튼 추가 및 클릭이벤트 처리
        ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        //대화상자를 보여주기
        ad.show();

    }




    /**
     * Returns null when no key has been saved, which the constructor treats as a device that is
     * not yet registered.
     */
    public static String getReg_key(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("Reg_key", null);
    }


    /**
     * Returns 0 (매입) when no choice has been stored.
     */
    public static int getRadioG(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("RadioG", 0);
    }

    /**
     * URL-encodes a form value as UTF-8. String.valueOf turns a null argument into the text
     * "null", so null fields are sent as that word rather than as an empty value.
     */
    private static String enc(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }



    /**
     * Runs on the httpTask worker thread. The results are passed back only through instance
     * fields, which onPostExecute reads afterwards. Every exception is swallowed, so on any
     * failure R_URL is left unchanged; for a new handler that is null, and the activity returns to
     * the scanner with no page, as the failure clears BUTN_TEXT.
     */
    public void HttpPost(String b_code, String reg_key,String ar) {
        try {
            // The form body is built by hand; for example b_code 8801, key k1 and pn abc give
            // "b_code=8801&at=k1&mode=PDA&pn=abc&ver=<Version>&ar=AR". The Version value is
            // appended without encoding.
            StringBuffer buffer = new StringBuffer();
            String url = "https://pda-server.example/app/barcode_lookup.php";
            URL obj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
              conn.setDefaultUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("content-type","application/x-www-form-urlencoded");
              buffer.append("b_code").append("=").append(enc(b_code)).append("&");
              buffer.append("at").append("=").append(enc(reg_key)).append("&");
              buffer.append("mode").append("=").append("PDA").append("&");
              buffer.append("pn").append("=").append(enc(myNum)).append("&");
              buffer.append("ver").append("=").append(CaptureActivity.Version).append("&");
              buffer.append("ar").append("=").append(enc(ar));





            // The body is written before getInputStream, which sends the request and waits for the
            // reply; the response is then read line by line, and a "\n" is added after each line.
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
            String myResult = builder.toString();
           Log.e("connect", "바코드 넘버 = "+b_code);
           Log.w("Result",myResult) ;
            boolean worldCheck;
            String item_name=null;
            try {
                // The response counts as a match only if it contains the ##b_name separator;
                // anything else leaves item_name null.
                worldCheck = myResult.contains("##b_name");
            } catch (NullPointerException e) {
                worldCheck = false;
            }

            // Response fields separated by "##b_name": unit, item name, stock, buy price, mart name
            if (worldCheck) {
                 // Each field is taken by index from the same split. For example
                 // "EA##b_nameMilk##b_name12##b_name1500##b_nameMart" gives UNIT EA, item Milk,
                 // stock 12, buy 1500 and mart "Mart\n"; the last field keeps the newline added
                 // when reading. A missing index sets that field to null.
                 try {item_name = myResult.split("##b_name")[1];} catch (ArrayIndexOutOfBoundsException e) {item_name = null;}
                try {name_mart = myResult.split("##b_name")[4];} catch (ArrayIndexOutOfBoundsException e) {name_mart = null;}
                try {jego_mart = myResult.split("##b_name")[2];} catch (ArrayIndexOutOfBoundsException e) {jego_mart = null;}
                try {buy_mart = myResult.split("##b_name")[3];} catch (ArrayIndexOutOfBoundsException e) {buy_mart = null;}

            }
          // The results are cleared after parsing but before they are checked, so a response
          // without an item name leaves R_URL null and sends the user back to the scanner.
          R_URL=null;
          it_name=null;
           it_code=null;
           mart_id=null;
          Log.w("Result ###",item_name+" / "+b_code) ;

            if (worldCheck) {
                  if (item_name!=null) {
                      // BUTN_TEXT is static and is passed back to CaptureActivity as PDTEXT_URL on
                      // every exit path. It keeps the value from the last successful lookup until
                      // a lookup fails.
                      R_URL = "https://pda-server.example/app/app_pda_update.php?it_name=" + enc(item_name) + "&it_code=" + enc(b_code) + "&mob=mob&mart_id=" + enc(reg_key)+"&pn="+enc(myNum)+"&radiog="+RadioG;
                it_name = item_name;
                      no_name = item_name;
                      it_code = b_code;
                      mart_id = reg_key;
                      BUTN_TEXT="https://pda-server.example/app/app_pda.php?m_item_title="+enc(it_name)+"&m_item_code2="+enc(it_code)+"&mob=mob&pref="+enc(mart_id)+"&pn="+enc(myNum)+"&radiog="+RadioG;

                      String b_box=null;
                      // Looks at the stock field again; @BOX@ anywhere in it, such as "3@BOX@",
                      // marks the item as a box product for onPostExecute.
                      try {b_box = myResult.split("##b_name")[2];} catch (ArrayIndexOutOfBoundsException e) {b_box = null;}
                      boolean BOX;
                      try {
                          BOX = b_box.contains("@BOX@");
                      } catch (NullPointerException e) {
                          BOX = false;
                      }
                      if (BOX && b_box!=null) {box_s_name="BOX";}
                      try {UNIT = myResult.split("##b_name")[0];} catch (ArrayIndexOutOfBoundsException e) {UNIT = null;}
                  }

              }
        } catch (Exception ex) {
            // Any network or parsing failure clears the shared BUTN_TEXT, so the scanner then gets
            // no page URL.
            BUTN_TEXT=null;
        }
    }







    /**
     * The item fields come from the last HttpPost, and gego, etc and buy_gego come from the
     * dialog. The response is only logged and all exceptions are swallowed, so httpTask2 always
     * goes on to return to the scanner; a failure clears PDTEXT, which httpTask2 shows as 등록실패.
     */
    public void HttpPost2(String gego, String etc,String buy_gego ) {
        // Posts one stock entry for the item from the last lookup, combined with the quantity,
        // memo and price that were entered in stock_Dialog.
        try {
            StringBuffer buffer = new StringBuffer();
            String url = "https://pda-server.example/app/app_pda_update.php";
            URL obj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
            conn.setDefaultUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("content-type","application/x-www-form-urlencoded");

            buffer.append("it_name").append("=").append(enc(it_name)).append("&");
            buffer.append("it_code").append("=").append(enc(it_code)).append("&");
                 buffer.append("mob").append("=").append("mob").append("&");
            buffer.append("pn").append("=").append(enc(myNum)).append("&");
            // gego is the quantity, etc the memo or expiry, and buy_gego the unit price. radiog is
            // sent as the raw int 0–4, and mart_id carries the registration key saved by HttpPost.
            buffer.append("it_gego").append("=").append(enc(gego)).append("&");

               buffer.append("it_etc").append("=").append(enc(etc)).append("&");
               buffer.append("radiog").append("=").append(RadioG).append("&");
                buffer.append("value_buy").append("=").append(enc(buy_gego)).append("&");
               buffer.append("mart_id").append("=").append(enc(mart_id));





            // As in HttpPost, writing the body and then opening the input stream sends the
            // request; the reply is read in full but only logged.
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
            String myResult = builder.toString();
            Log.w("Result",myResult) ;

        } catch (Exception ex) {
            PDTEXT=null;
        }
    }









    /**
     * Builds the entry form for the looked-up item: entry-type radio buttons, a quantity, a unit
     * price and a memo. OK or Enter submits it through httpTask2, and Cancel returns to the
     * scanner. The id argument is not read.
     */
    public void stock_Dialog(String id)
    {    //대화상자 만들기

      AlertDialog.Builder ad  = new AlertDialog.Builder(mContext);
        // The title uses the mart name returned by the server and falls back to the registration
        // key when there is none.
        //대화상자의 제목 설정
    if (name_mart==null) {ad.setTitle(mart_id +" - "+it_code);}
    else {ad.setTitle(name_mart +" - "+it_code);}
        //대화상자의 내용 설정
        ad.setMessage(it_name+"\n"+UNIT+"\n"+jego_mart+"\n항목을 확인후 입력하세요.\n"+"발주|매입|반품 요청\n비고 또는 유통기한 조사");
        // A vertical layout holds the radio group and the three inputs, because the dialog accepts
        // a single custom view.
        LinearLayout ll=new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);

        // Each button's id equals its RadioG code, so getCheckedRadioButtonId returns that code
        // directly; the button of the stored type is drawn in red.
        final RadioButton radio_gego2 = new RadioButton(mContext);
        radio_gego2.setId(2);
        radio_gego2.setText("발주");
        if (RadioG==2) {radio_gego2.setTextColor(Color.rgb(255, 0, 0));}
        final RadioButton radio_gego0 = new RadioButton(mContext);
        radio_gego0.setId(0);
        radio_gego0.setText("매입");
        if (RadioG==0) {radio_gego0.setTextColor(Color.rgb(255, 0, 0));}

        final RadioButton radio_gego1 = new RadioButton(mContext);
        radio_gego1.setId(1);
        radio_gego1.setText("반품");
          if (RadioG==1) {radio_gego1.setTextColor(Color.rgb(255, 0, 0));}

        final RadioButton radio_gego3 = new RadioButton(mContext);
       radio_gego3.setId(3);
        radio_gego3.setText("행사");
        if (RadioG==3) {radio_gego3.setTextColor(Color.rgb(255, 0, 0));}

        final RadioButton radio_gego4 = new RadioButton(mContext);
        radio_gego4.setId(4);
        radio_gego4.setText("가격표");
        if (RadioG==4) {radio_gego4.setTextColor(Color.rgb(255, 0, 0));}

        // radio group
        final RadioGroup rGroup = new RadioGroup(mContext);
        // Only four buttons are added to the group, in the order 발주, 매입, 반품, 가격표; radio_gego3 is
        // created but never added.
        rGroup.addView(radio_gego2);
        rGroup.addView(radio_gego0);
        rGroup.addView(radio_gego1);
        rGroup.addView(radio_gego4);

        // Preselects the stored type by id, for example RadioG 2 checks 발주.
        rGroup.check(RadioG);
        rGroup.setOrientation(RadioGroup.HORIZONTAL);



        ll.addView(rGroup);

        // Each change paints the chosen button red and all the others white, and stores the choice
        // at once, so it is kept even if the dialog is cancelled.
        rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            public void onCheckedChanged(RadioGroup rGroup, int checkedId) {
               if (checkedId==0) {
                   radio_gego0.setTextColor(Color.rgb(255, 0, 0));radio_gego1.setTextColor(Color.rgb(255, 255, 255));radio_gego2.setTextColor(Color.rgb(255, 255, 255));radio_gego3.setTextColor(Color.rgb(255, 255, 255));radio_gego4.setTextColor(Color.rgb(255, 255, 255));}
               else if (checkedId==1) {
                   radio_gego1.setTextColor(Color.rgb(255, 0, 0));radio_gego0.setTextColor(Color.rgb(255, 255, 255));radio_gego2.setTextColor(Color.rgb(255, 255, 255));radio_gego3.setTextColor(Color.rgb(255, 255, 255));radio_gego4.setTextColor(Color.rgb(255, 255, 255));}
                   else if (checkedId==2) {
                   radio_gego2.setTextColor(Color.rgb(255, 0, 0));radio_gego1.setTextColor(Color.rgb(255, 255, 255));radio_gego0.setTextColor(Color.rgb(255, 255, 255));radio_gego3.setTextColor(Color.rgb(255, 255, 255));radio_gego4.setTextColor(Color.rgb(255, 255, 255));}
                   else if (checkedId==3) {
                   radio_gego3.setTextColor(Color.rgb(255, 0, 0));radio_gego1.setTextColor(Color.rgb(255, 255, 255));radio_gego2.setTextColor(Color.rgb(255, 255, 255));radio_gego0.setTextColor(Color.rgb(255, 255, 255));radio_gego4.setTextColor(Color.rgb(255, 255, 255));}
                   else if (checkedId==4) {
                   radio_gego4.setTextColor(Color.rgb(255, 0, 0));radio_gego3.setTextColor(Color.rgb(255, 255, 255));radio_gego1.setTextColor(Color.rgb(255, 255, 255));radio_gego2.setTextColor(Color.rgb(255, 255, 255));radio_gego0.setTextColor(Color.rgb(255, 255, 255));
                }
                  SharedPreferences.Editor editor = prefs.edit();
                  editor.putInt("RadioG",checkedId);
                  editor.commit();
                }

            });



        // input1 takes the quantity and input3 the unit price, both number-only; input3's hint
        // shows the server's buy price, which is used when the field is left blank.
        final EditText input1 = new EditText(mContext);
        input1.setHint("발주|매입|반품 요청 수량");
        input1.setLines(1);
        input1.setInputType(InputType.TYPE_CLASS_NUMBER);
        ll.addView(input1);

        final EditText input3 = new EditText(mContext);
        input3.setHint("매입단가 "+buy_mart+" (미입력시)");
       input3.setLines(1);
        input3.setInputType(InputType.TYPE_CLASS_NUMBER);
        ll.addView(input3);

        // input2 is free text for a memo or an expiry date written as six digits, as in the hint.
        final EditText input2  = new EditText(mContext);
        input2.setHint("비고|유통기한(220131)");
        input2.setLines(1);
        ll.addView(input2);
        //대화상자에 에디트 텍스트 설정
        ad.setView(ll);
        //대화상자에 OK버튼 추가 및 클릭이벤트 처리
        ad.setPositiveButton(" - - Ok - - ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //에디트 텍스트에 입력된 값 얻기

                InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard that was forced open when the dialog was shown.
                inputMethodManager.hideSoftInputFromWindow(input1.getWindowToken(), 0);





                String result = input1.getText().toString();
                String result2 = input2.getText().toString();
                String result3 = input3.getText().toString();
                // A blank price falls back to the buy price the server sent, if it sent one.
                if (result3.isEmpty()&&buy_mart!=null) {result3=buy_mart;}
                // The checked id is read back and stored as the new type; it is also the code sent
                // as radiog.
                RadioG=rGroup.getCheckedRadioButtonId();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("RadioG",RadioG);
                editor.commit();

                    // stgegois stays null when the id is not one of 0–4, and in that case the
                    // submit is refused and reported as 등록실패.
                    String stgegois=null;
                if (RadioG==2) {stgegois="발주 ";}
               if (RadioG==0){stgegois="매입 ";}
              if (RadioG==1) {stgegois="반품 ";}
              if (RadioG==3) {stgegois="행사 ";}
              if (RadioG==4) {stgegois="가격표 ";}
               // For example key k1, code 8801, item Milk, 매입, quantity 5 and price 1500 give "k1
               // - 8801\nMilk\n매입 입력수량: 5매입단가: 1500\n규격:EA\n비고|유통기한: ", which is shown on the
               // scanner if the upload succeeds.
               PDTEXT=mart_id+" - "+it_code+"\n"+it_name+"\n"+stgegois+"입력수량: "+result+"매입단가: "+result3+"\n규격:"+UNIT+"\n비고|유통기한: "+result2;
                // The upload starts only if nothing has been submitted yet; a second submit in the
                // same handler shows 등록실패 with the error sound instead.
                if (PDTEXT2==null&&stgegois!=null) {new httpTask2().execute(result, result2, result3);} else {
                    Toast.makeText(mContext.getApplicationContext(), it_name+"\n등록실패", Toast.LENGTH_LONG).show();
                    mPlayer_error();
                  }
                // Set after the check above, so it blocks the next submit, from either the OK
                // button or the Enter key, but not this one.
                PDTEXT2=mart_id+" - "+it_code+"\n"+it_name+"\n"+stgegois+"입력수량: "+result+"매입단가: "+result3+"\n규격:"+UNIT+"\n비고|유통기한: "+result2;

            }
        });
        //대화상자에 Cancel버튼 추가 및 클릭이벤트 처리
        ad.setNegativeButton(" - - Cancel - - ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(input1.getWindowToken(), 0);

                // Returns to the scanner without PDTEXT, passing only the last browse URL;
                // CLEAR_TOP brings an existing CaptureActivity to the front instead of stacking a
                // new one.
                Intent intent = new Intent(mContext,CaptureActivity.class);
                intent.putExtra("PDTEXT_URL",BUTN_TEXT);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
                dialog.dismiss();
            }
        });



             // The key listener lets Enter submit the same way as OK. It is called for both key
             // down and key up; the PDTEXT2 check makes only the first of these submit.
             ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
               @Override
               public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                     if (keyCode == KeyEvent.KEYCODE_ENTER&&PDTEXT2==null) {
                         InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                         inputMethodManager.hideSoftInputFromWindow(input1.getWindowToken(), 0);





                         String result = input1.getText().toString();
                         String result2 = input2.getText().toString();
                         String result3 = input3.getText().toString();
                         // Same steps as the OK button: price fallback, storing the type, building
                         // PDTEXT and starting the upload once.
                         if (result3.isEmpty()&&buy_mart!=null) {result3=buy_mart;}
                         RadioG=rGroup.getCheckedRadioButtonId();
                         SharedPreferences.Editor editor = prefs.edit();
                         editor.putInt("RadioG",RadioG);
                         editor.commit();

                         String stgegois=null;
                         if (RadioG==2) {stgegois="발주 ";}
                         if (RadioG==0){stgegois="매입 ";}
                         if (RadioG==1) {stgegois="반품 ";}
                         if (RadioG==3) {stgegois="행사 ";}
                         if (RadioG==4) {stgegois="가격표 ";}
                         PDTEXT=mart_id+" - "+it_code+"\n"+it_name+"\n"+stgegois+"입력수량: "+result+"매입단가: "+result3+"\n규격:"+UNIT+"\n비고|유통기한: "+result2;
                         if (PDTEXT2==null&&stgegois!=null) {new httpTask2().execute(result, result2, result3);} else {
                             Toast.makeText(mContext.getApplicationContext(), it_name+"\n등록실패", Toast.LENGTH_LONG).show();
                             mPlayer_error();
                         }
                         PDTEXT2=mart_id+" - "+it_code+"\n"+it_name+"\n"+stgegois+"입력수량: "+result+"매입단가: "+result3+"\n규격:"+UNIT+"\n비고|유통기한: "+result2;

                     }
                   // Returning false lets the dialog handle the key as usual after this.
                   return false;
               }
             });



        //대화상자를 보여주기
        ad.show();
         // After show, the quantity field takes focus and the keyboard is forced open so that the
         // count can be typed at once.
         input1.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);


    }






    /**
     * Each sound is created and started on its own thread, and the player releases itself when
     * playback ends.
     */
    public void mPlayer_error() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaPlayer mp = MediaPlayer.create(mContext, R.raw.error_mp);
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
            }
        }).start();
    }


    public void mPlayer_box() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaPlayer mp = MediaPlayer.create(mContext, R.raw.box_mp);
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
            }
        }).start();
    }

    public void mPlayer_xx() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaPlayer mp = MediaPlayer.create(mContext, R.raw.xx_mp);
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
            }
        }).start();
    }



    /**
     * Opens a URL in a browser. If the first activity that handles text/html has "chrome" in its
     * class name, that activity is launched directly; otherwise the view intent is sent to the
     * com.android.chrome package. If no activity handles the intent, nothing is opened.
     */
    public static void browserIntent(String url) {

        Uri uri = Uri.parse(url);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri,"text/html");


        final PackageManager pm = mContext.getPackageManager();

        boolean isChromeAlive = false;
        Iterator<ResolveInfo> it = pm.queryIntentActivities(intent, 0).iterator();

        // Only the first activity that handles the intent is considered
        if( it.hasNext() ){
            final ResolveInfo info = it.next();
            String activityName = info.activityInfo.name;
            try {
                // A null activity name throws here, and the catch then opens the Chrome page on
                // the Play Store and shows a toast.
                isChromeAlive = activityName.contains("chrome");

                Log.d("TAG", "activityName= "+activityName) ;
            }catch (NullPointerException ne) {
                isChromeAlive = false;
                mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome")));
                Toast.makeText(mContext, "Install Google Chrome", Toast.LENGTH_LONG).show();

            }

            if( isChromeAlive ){
                Log.d("TAG", "activityName= "+info.activityInfo.name) ;
                // Starts from the package's launch intent, then replaces its component, action and
                // data, so the URI opens in the resolved Chrome activity.
                final Intent targetApp = pm.getLaunchIntentForPackage(info.activityInfo.packageName);
                final ComponentName chrome =
                        new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                targetApp.setAction(Intent.ACTION_VIEW);
                targetApp.addCategory(Intent.CATEGORY_BROWSABLE);
                targetApp.setComponent(chrome);
                try {
                    targetApp.setData(uri);
                    mContext.startActivity(targetApp);
                } catch (ActivityNotFoundException e) {
                    // Chrome is probably not installed
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome")));
                    Toast.makeText(mContext, "Install Google Chrome", Toast.LENGTH_LONG).show();


                }

            }

            else {
                final Intent targetApp = new Intent(Intent.ACTION_VIEW, uri);
                targetApp.setPackage("com.android.chrome");
                mContext.startActivity(targetApp);

            }
        }

        System.gc();
        }





  @Override
  public int getButtonCount() {
    // Three buttons when a custom product search is set, otherwise two, which hides index 2.
    return hasCustomProductSearch() ? buttons.length : buttons.length - 1;
  }

  @Override
  public int getButtonText(int index) {
    return buttons[index];
  }

  @Override
  public void handleButtonPress(final int index) {
    // The switch runs inside the listener passed to showNotOurResults, and each case uses the
    // normalized product id.
    showNotOurResults(index, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        ProductParsedResult productResult = (ProductParsedResult) getResult();
        switch (index) {
          case 0:
            webSearch(productResult.getNormalizedProductID());
            break;
          case 1:
            openProductSearch(productResult.getNormalizedProductID());
            break;
          case 2:
            openURL(fillInCustomSearchURL(productResult.getNormalizedProductID()));
            break;
        }
      }
    });

  }

  @Override
  public int getDisplayTitle() {
    return R.string.result_product;
  }



    /**
     * Runs the lookup away from the main thread and acts on the result on the main thread; its
     * parameters are barcode text, registration key and mode.
     */
    private class httpTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... params) {
            HttpPost(params[0],params[1],params[2]);
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

              // Box products, named exactly BOX or flagged with @BOX@ in their stock field, play
              // the box sound and return to the scanner with a notice instead of opening the form.
              if (R_URL!=null&&it_name!=null&&("BOX".equals(it_name)||"BOX".equals(box_s_name))) {
                  mPlayer_box();
                  Intent intent = new Intent(mContext, CaptureActivity.class);
                  intent.putExtra("PDTEXT", it_name + " 상품입니다.");
                  intent.putExtra("BOX", "BOX");
                  intent.putExtra("PDTEXT_URL", BUTN_TEXT);
                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  mContext.startActivity(intent);
              }
              else if (R_URL!=null) {  if (no_name.length()>1) {
                  if (box_s_name!=null) {mPlayer_box();}
                  stock_Dialog(it_code);
              }
                 else { mPlayer_xx(); Intent intent = new Intent(mContext,CaptureActivity.class); intent.putExtra("PDTEXT_URL",BUTN_TEXT);
                      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); mContext.startActivity(intent);}

              } else {   Intent intent = new Intent(mContext,CaptureActivity.class);  intent.putExtra("PDTEXT_URL",BUTN_TEXT);
                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); mContext.startActivity(intent);}

              // Clears the box flag so that it cannot carry over into a later result on this
              // handler.
              box_s_name=null;
               }

        }




    /**
     * Runs HttpPost2 with quantity, memo and price off the main thread, then returns to the
     * scanner on the main thread.
     */
    private class httpTask2 extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... params) {
            HttpPost2(params[0],params[1],params[2]);
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // PDTEXT is set just before this task starts, so the scanner receives the summary of
            // what was submitted. A failed upload cleared it, and is shown as 등록실패.
            if (PDTEXT!=null) { Intent intent = new Intent(mContext,CaptureActivity.class);  intent.putExtra("PDTEXT",PDTEXT);
                intent.putExtra("PDTEXT_URL",BUTN_TEXT);intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);}
            else { Toast.makeText(mContext.getApplicationContext(), it_name+"\n등록실패", Toast.LENGTH_LONG).show(); mPlayer_error();
                // The failure path still sends BUTN_TEXT, so the scanner keeps the browse URL for
                // the item.
                Intent intent = new Intent(mContext,CaptureActivity.class);  intent.putExtra("PDTEXT_URL",BUTN_TEXT);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);}



        }
    }



}
