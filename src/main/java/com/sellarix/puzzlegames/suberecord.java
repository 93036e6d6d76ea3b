/*
 * Lets the player post a finished puzzle's score to an online ranking. onCreate reads the
 * difficulty and picture from the intent extras and fills the name field and country spinner from
 * default SharedPreferences. Pressing btShare saves both back to preferences and calls kenvia,
 * which builds a query from the stored time and moves, sends it through HttpConnection and
 * switches to a second layout. A Handler turns the status messages into text in tvResultado and
 * sets the error flag, which onClick then uses to choose between resending and opening the
 * website.
 */
package com.sellarix.puzzlegames;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Date;

public class suberecord extends Activity implements View.OnClickListener{
	/**
	 * Filled from the "nivel" and "foto" extras; both go into the query and into the preference
	 * keys for the stored time and moves.
	 */
	int dificultad=0;
	int foto=0;
	private TextView tvResultado;
	/**
	 * Set only by the handler in kenvia; onClick reads it to decide whether btRetry2 resends or
	 * opens the website.
	 */
	boolean error=false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		//take controllers
		Bundle bundel = getIntent().getExtras(); 
		//difficulty and picture chosen
		dificultad=bundel.getInt("nivel");
		foto=bundel.getInt("foto");
		setContentView(R.layout.suberecord);
		
		//extract info about user:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this); 
		String name = prefs.getString("Name", "Your name");
		// The spinner position saved under "Country" by onClick; 0 selects the first country.
		int pais = prefs.getInt("Country", 0);
		
		//taken activity controllers
		EditText tvNombre = (EditText)findViewById(R.id.Name);
		tvNombre.setText(name);
		tvNombre.setOnEditorActionListener(myKeywordOnEnterListener);
		
		
		Spinner hubSpinner = (Spinner) findViewById(R.id.Spinner01);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.countries,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		hubSpinner.setAdapter(adapter);
		hubSpinner.setSelection(pais);
		
		Button btShare = (Button)findViewById(R.id.btShare);
		btShare.setOnClickListener(this);
		

		
	}
	
	
/**
 * Listen for editor actions on an EditText field; clears the "Your name" placeholder text.
 */
private TextView.OnEditorActionListener myKeywordOnEnterListener = new TextView.OnEditorActionListener() {
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		String text= v.getText().toString();
		if(text.contains("Your name")){
			v.setText("");
		} 
		// Returning false leaves the editor action unhandled, so the keyboard's default behaviour
		// still runs.
		return false;
		
	}
};	
	 
	public void onClick(View v) {
		// btRetry2 and btShare2 exist only in the suberecord2 layout that kenvia installs, and
		// btShare exists only in the first layout.
		if (v.getId() == R.id.btRetry2) {
			if(error){
				kenvia();
			}else{
				//go to the website
				Uri uri = Uri.parse(getResources().getString(R.string.paginaweb));
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				finish();
			}
		}
		if (v.getId() == R.id.btShare2) {
			finish();
	}
		if (v.getId() == R.id.btShare) {

			//save the values introduced by the user
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor prefEditor = prefs.edit();
			EditText tvNombre = (EditText)findViewById(R.id.Name);
			Spinner tvState = (Spinner) findViewById(R.id.Spinner01);
			  if (tvNombre.getText().length() > 0) {
			        String tmp = tvNombre.getText().toString();
					// The placeholder is stripped, so an untouched "Your name" is stored as "",
					// which kenvia later sends as "nonam3".
					if(tmp.contains("Your name")){
			        	tmp=tmp.replace("Your name", "");
			        } 
					prefEditor.putString("Name",tmp);
					prefEditor.commit();
			  }
			  // For an ArrayAdapter the item id equals its position, so this restores the
			  // selection in onCreate, while "namepais" keeps the visible text that kenvia sends.
			  prefEditor.putInt("Country",(int)tvState.getSelectedItemId());
			  prefEditor.putString("namepais",(String) tvState.getSelectedItem());
			  prefEditor.commit();
			  
			  // Runs after the commits above, so kenvia reads the values just saved.
			  kenvia();
	
	}
	}
	
	private void kenvia() {
		// Create a handler object that will display service results in the
		// TextView
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// Act on result from service (0=start, 1=error, 2=success)
				switch (message.what) {
				case 1:
					tvResultado.setText("Connection failed.\nCheck if internet is avalaible.");
					error=true;
					break;
				case 0:
					tvResultado.setText("Starting connection...");
					break;
				case 2:
					String response = (String) message.obj;
					 if (response.contains("Success"))  {
						 error=false;
						 Button btContinue = (Button)findViewById(R.id.btRetry2);
						 btContinue.setText("Go to Global\nRanking website");
						 // substring(7) drops the first seven characters, which is the length of
						 // "Success" when the reply starts with it.
						 tvResultado.setText("High score posted successfully\n"+response.substring(7));
					 }else{
						 error=true;
						 tvResultado.setText("Server error. Try again");
					 }
					
					break;
				}
			}
		};
		// We want to know the country and name
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this); 
        String name = prefs.getString("Name", "...");
        String country = prefs.getString("namepais","United States");
        // For example, difficulty 2 and picture 5 give "n2p5t" and "n2p5m", and "sn2p5t" and
        // "sn2p5m" when Gallery1.modo is 1.
        String clave_tiempo="n"+dificultad+"p"+foto+"t";
        String clave_movimientos="n"+dificultad+"p"+foto+"m";
        if(Gallery1.modo==1){
           clave_tiempo="s"+clave_tiempo;
           clave_movimientos="s"+clave_movimientos;
        }
        long tiempo = prefs.getLong(clave_tiempo, -1);
        // moves stays -1 when no count is stored under the key.
        int moves   = prefs.getInt(clave_movimientos, -1);
        
        if(tiempo<3){//no valid stored time: use the seconds elapsed since the game started
        	Time now = new Time();
        	now.setToNow();
        	// For example, with now at 1,000,120,000 ms and tiempo_ini at 1,000,000,000, tiempo is
        	// 120 seconds.
        	tiempo=(now.toMillis(true) - prefs.getLong("tiempo_ini",1000000000)) / 1000;
        }
        String cadena2 = "?picture=" + foto ;
		cadena2 += "&dificultad=" + dificultad;
		cadena2 += "&tiempo=" + tiempo;
		cadena2 += "&moves=" + moves;
		if(name.length()<1)  name="nonam3";
		cadena2 += "&username=" + URLEncoder.encode(name);
		String movil_id = Settings.Secure.getString(getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);

		if (TextUtils.isEmpty(movil_id))
			movil_id=URLEncoder.encode(name)+country+Build.MODEL;
		cadena2 += "&movil_id="+URLEncoder.encode(movil_id);//device id						
		cadena2 += "&country="+URLEncoder.encode(country);//country						
		cadena2 += "&juego=BB";//Game id					
		// Turns the game id into "BBS" when Gallery1.modo is 1.
		if(Gallery1.modo==1) cadena2 += "S";
		//check code built from digits of the current time
		String miliseconds= String.valueOf(new Date().getTime());
		// For a 13-digit millisecond string these read indices 7, 8, 5 and 7, so the first and
		// last digits of the code are always equal.
		char n0 = miliseconds.charAt(miliseconds.length()-6);                                                      
		char n1 = miliseconds.charAt(miliseconds.length()-5);                                                      
		char n2 = miliseconds.charAt(miliseconds.length()-8);                                                      
		char n3 = miliseconds.charAt(miliseconds.length()-6);                                                      
		cadena2 += "&codigo=" +n0+n1+n2+n3;
		// Sends the seven characters at indices 4 to 10, so the string must have at least 11
		// digits.
		cadena2 += "&data=" +miliseconds.substring(4,11);      
		Log.i("tag",cadena2);
		
		// Results come back only through the handler, as codes 0, 1 and 2 in message.what.
		new HttpConnection(handler).get(getResources().getString(R.string.paginaweb)+"/upload.php"+cadena2);//send the record to the website
		
		// setContentView replaces every view, so the buttons and tvResultado must be looked up and
		// wired again on each call, including retries.
		setContentView(R.layout.suberecord2);
		Button btShare = (Button)findViewById(R.id.btShare2);
		btShare.setOnClickListener(this);
		Button btContinue = (Button)findViewById(R.id.btRetry2);
		btContinue.setOnClickListener(this);
		tvResultado = (TextView) findViewById(R.id.resultado);
		
	}
		
}
