/*
 * A one-screen multimeter that reads 16-bit ADC samples from a USB-serial board and shows them as
 * volts, millivolts, ohms or kilo-ohms, or beeps in continuity mode. onCreate opens the first
 * USB-serial port and, only if that succeeded, starts a timer that parses one frame on the timer
 * thread and then posts a message. The handler, created on the UI thread, redraws the text and
 * background from WheelState, V_str and R_str. Horizontal swipes pick the mode, and the parser
 * switches between each mode's sub-ranges. The activity's monitor guards WheelState between these
 * two writers.
 */
package com.mironor.arduinometer_lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {


UsbSerialPort port;
private UsbSerialDriver driver;
private UsbDeviceConnection connection;
MediaPlayer mp;
private TextView VoltageText;
private Button button1;
private Button button2;
/**
 * Byte count returned by the last port read; the parser checks marker offsets against it.
 */
private int numBytes;

/**
 * Last decoded raw ADC reading; the calibration button reads it on the UI thread.
 */
int value=0; 
int val,channel;

/**
 * Swipes only move through NO_OP to SHORT_MODE (0 to 4). mVOLT, kOHM and BIGmVOLT are sub-ranges
 * that only the parser sets, and in swipe navigation each acts as VOLT, OHM or BIGVOLT.
 */
static final int NO_OP =0;
static final int VOLT_MODE=1; 
static final int BIGVOLT_MODE=2; 
static final int OHM_MODE=3; 
static final int SHORT_MODE=4; 
static final int mVOLT_MODE=5; 
static final int kOHM_MODE=6; 
static final int BIGmVOLT_MODE=7; 
 
int WheelState=NO_OP;
int PrevState=NO_OP;
  
double voltage,ohm,calib;
/**
 * Voltage that a full-scale reading of 1023 stands for; the calibration button rescales it.
 */
double Ref=4.7; //ref voltage; 
String V_str,R_str;

int prevx;
Point size;

int width;
int height;
LinearLayout layout;
LinearLayout layout2;

int t_x1,t_x2,t_y1,t_y2;
private static final int SWIPE_MIN_DISTANCE = 120;
private static final int SWIPE_MAX_OFF_PATH = 250;
private static final int SWIPE_THRESHOLD_VELOCITY = 200;


@Override
protected void onCreate(Bundle savedInstanceState) {


super.onCreate(savedInstanceState);

setContentView(R.layout.activity_main);

AdView mAdView = findViewById(R.id.adView);     //////// Admob

AdRequest adRequest  = new AdRequest.Builder().build();
mAdView.loadAd(adRequest);





mp   =MediaPlayer.create(this,R.raw.beep);
// Created here on the UI thread, so messages sent from the timer thread are handled where views
// may be changed.
handler = new customhandler();

button1 = findViewById(R.id.button1);
button2 = findViewById(R.id.button2);

VoltageText =findViewById(R.id.VoltageText);

layout = findViewById(R.id.layout);
layout2 = findViewById(R.id.layout2);
	layout.setBackgroundResource(R.drawable.dmm_skin);
	
DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics(); //Get Display size 
width = dm.widthPixels;
height = dm.heightPixels;

	VoltageText.setX(width/5);
	VoltageText.setY(height/6);
	layout2.setY(height/6+100);
	
InitArduino();
// Starts polling only when InitArduino left a connection; otherwise the screen only responds to
// swipes.
ReceiveVolt();   // if arduino is connected



button1.setOnClickListener(new View.OnClickListener(){

public void onClick(View v){
// Rescales Ref so the current reading shows exactly 3.3 V. With value 700 and Ref 4.7 the reading
// is 3.216 V, calib is 1.026, and Ref becomes about 4.823, which gives 700*4.823/1023 = 3.30. A
// zero reading leaves Ref unchanged.
calib=value>0 ? 3.3/(value*Ref/1023) : 1;
Ref *= calib;                   ////// Aref calibration button
}});  


button2.setOnClickListener(new View.OnClickListener(){
public void onClick(View v){
SaveData();             /////// Save button click
}});                     

}


/**
 * Synchronized on the activity, the same lock the parser holds, so a swipe never changes
 * WheelState in the middle of a frame's range switching.
 */
public synchronized boolean onTouchEvent(MotionEvent touchEvent) {   //////// Touch event

int x=(int)touchEvent.getX();

switch(touchEvent.getAction()){

case MotionEvent.ACTION_DOWN:             ///////////////// Store x axis

prevx=x;

break;

default:
// A release more than 20 px right of the press steps the mode up. Smaller moves change no state
// but still run the redraw below.
if(touchEvent.getAction()==MotionEvent.ACTION_UP && x-prevx>20){                          //////////////// Increase State

// Sub-ranges step as their base mode would: kOHM goes to SHORT, mVOLT to BIGVOLT and BIGmVOLT to
// OHM.
if(WheelState==kOHM_MODE) WheelState=SHORT_MODE;  //Skip mVolt,bigVolt,Ohm state 
else if(WheelState==mVOLT_MODE) WheelState=BIGVOLT_MODE;
else if(WheelState==BIGmVOLT_MODE) WheelState=OHM_MODE;
else WheelState = WheelState+1;

// Clamps at SHORT_MODE, so the wheel stops at the end instead of wrapping around.
if(WheelState>SHORT_MODE) WheelState=SHORT_MODE;
}
else if(touchEvent.getAction()==MotionEvent.ACTION_UP && x-prevx<-20){                   ////////////////////Decrease State
// Leftward, kOHM goes to BIGVOLT, mVOLT to NO_OP and BIGmVOLT to VOLT. With the floor at NO_OP
// below, WheelState lies in 0..4 after any swipe, which the five branches below cover.
if(WheelState==kOHM_MODE) WheelState=BIGVOLT_MODE;
else if(WheelState==mVOLT_MODE) WheelState=NO_OP;
else if(WheelState==BIGmVOLT_MODE) WheelState=VOLT_MODE;
else WheelState = WheelState-1;


if(WheelState<NO_OP) WheelState=NO_OP;
}



// Shows the mode's placeholder at once; while polling runs, the next timer message replaces it
// with a reading.
if(WheelState==NO_OP){                    /////////////// Dmm skin
layout.setBackgroundResource(R.drawable.dmm_skin);
VoltageText.setText(" ");
}

else if(WheelState==VOLT_MODE){                    //////////////// Voltage mode skin
layout.setBackgroundResource(R.drawable.skin_voltmode);
VoltageText.setText("0.00");

}

else if(WheelState==BIGVOLT_MODE){            ///////////////Bigvoltage mode skin
layout.setBackgroundResource(R.drawable.skin_bigvoltmode);
VoltageText.setText("00.00");
}

else if(WheelState==OHM_MODE){                //////////////// Ohm-R mode skin
layout.setBackgroundResource(R.drawable.skin_ohmmode);
VoltageText.setText("0.00");
}

else if(WheelState==SHORT_MODE){           /////////////// Short mode skin
layout.setBackgroundResource(R.drawable.skin_shortmode);
VoltageText.setText("-------");
}
}

return true;
}




public boolean onCreateOptionsMenu(Menu menu){ 

getMenuInflater().inflate(R.menu.dmm_menu, menu);

  return super.onCreateOptionsMenu(menu);
}


public boolean onOptionsItemSelected(MenuItem item) {

boolean result = true;

        switch (item.getItemId()) {


		case R.id.Quick_start:

TextView message1 = new TextView(this);

SpannableString s1 = new SpannableString(getText(R.string.dialog_QS1));
Linkify.addLinks(s1,Linkify.WEB_URLS);
message1.setMovementMethod(LinkMovementMethod.getInstance());

SpannableString s2 = new SpannableString(getText(R.string.dialog_QS2));
SpannableString s3 = new SpannableString(getText(R.string.dialog_Calib));
SpannableString s4 = new SpannableString(getText(R.string.dialog_Save));

// Joining with + turns s1..s4 into plain text, so Linkify finds the links again on the combined
// string.
SpannableString s5 = new SpannableString("\nQuick Start, Refer to \n\n"+s1+"\n\n 50 V, Resistor and short check mode, Refer to \n\n"+s2+"\n\n Calibration, Refer to \n\n"+s3+"\n\n Save, Refer to \n\n"+s4+"\n\n");
Linkify.addLinks(s5,Linkify.WEB_URLS);
message1.setText(s5);


AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
builder2.setTitle("Quick Start");

builder2.setCancelable(true);
builder2.setIcon(android.R.drawable.ic_dialog_info);
builder2.setPositiveButton(R.string.dialog_action_dismiss, null);

builder2.setView(message1);

builder2.create();
builder2.show();

break;

            case R.id.about:

AlertDialog.Builder builder = new AlertDialog.Builder(this);

builder.setTitle("ArduinDMM-Lite");

TextView message2 = new TextView(this);

SpannableString about = new SpannableString("\n ArduinoDMM 1.6 \n\nby Demo Author \nauthor@mail.example \n\n\n\nThis application uses mik3y/usb-serial-for-android. Please find documentation here : https://github.com/mik3y/usb-serial-for-android \n\n");
Linkify.addLinks(about,Linkify.WEB_URLS);
message2.setMovementMethod(LinkMovementMethod.getInstance());
message2.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
message2.setText(about);

builder.setView(message2);

builder.setNeutralButton("OK",
                             new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int which) {
                                       dialog.dismiss();
                                    }
                               });
builder.setIcon(R.drawable.arduino_lite_hdpi);
builder.create();
builder.show();

            break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
   }




@Override
public void onDestroy() {
super.onDestroy();
// Cancels the timer first, so no new tick starts reading a port that is being closed.
if(t!=null) t.cancel();
	try{
	// Only a successful InitArduino leaves connection non-null.
	if(connection!=null)				////////////////// App destroy, close USB port.
	port.close(); 
	}
	catch (IOException e) {
		System.out.println("IOException occured.");
	}

}


void InitArduino(){                   //////////// When App start, finds USB port and initialize.

try{

UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);


List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);

if (!availableDrivers.isEmpty()) {

// Takes the first driver found and its first port; any other devices and ports are ignored.
UsbSerialDriver driver = availableDrivers.get(0);
connection = manager.openDevice(driver.getDevice());


port = driver.getPorts().get(0);

port.open(connection);
// 115200 baud, 8 data bits, 1 stop bit and parity 0 (none in usb-serial-for-android). Purging both
// hardware buffers drops stale bytes, so reading starts with fresh data.
port.setParameters(115200, 8, 1, 0);
port.purgeHwBuffers(true, true);


}

}  //end try

catch (IOException e) {
System.out.println("IOException occured.");
// Clearing connection keeps ReceiveVolt from starting the timer and onDestroy from closing the
// port.
connection=null;
}

}



customhandler handler;
Timer t;

void ReceiveVolt(){
if(connection!=null){
TimerTask timerTask = new TimerTask() {
public void run() {


// start() is overridden, so this does the read and parse on the timer thread and returns before
// the message below is sent. Each redraw therefore shows the frame just parsed.
new DataReceiveThread().start();
Message msg = handler.obtainMessage();
handler.sendMessage(msg);


}
};

t = new Timer();
// First tick after 300 ms, then ticks about 700 ms apart.
t.schedule(timerTask, 300,700);                    //set receive cycle




}

}


/**
 * No new thread is started; its overridden start() is called directly and does the work on the
 * caller's thread.
 */
class DataReceiveThread extends Thread{

public DataReceiveThread(){

}

public void start() {

// An IOException is printed and returned; the next timer tick reads again.
try {

byte [] buffer;
int pos;
String str;

 
do{
buffer=new byte[150];
// 100 ms timeout; the whole 150-byte buffer, including unread zero bytes, becomes the string that
// is searched for the marker, one char a byte; a marker whose slot wasn't read is skipped.
numBytes=port.read(buffer, 100);
str=new String(buffer,"ISO-8859-1");
}while(!str.contains("Start") || str.indexOf("Start")+7+channel*4>numBytes);

pos=str.indexOf("Start");

synchronized(MainActivity.this){
// Big-endian 16-bit sample: the high byte is shifted left 8 and the low byte masked to 0..255, so
// bytes 0x03 and 0xFF give 1023.
value = buffer[pos+5+channel*4]<<8|buffer[pos+5+channel*4+1]&0xFF;  /// receive data

voltage=value*Ref/1023;					/// convert to voltage
// Divider formula in ohms, with value/1023 as the fraction across the part being measured: 512
// gives 1000*512/511 ≈ 1002 Ω. At 1023 the double division yields infinity, which the 230 kΩ check
// below shows as "0.00".
ohm=1000*(double)value/(1023-value);				


if(WheelState==VOLT_MODE || WheelState==mVOLT_MODE){

// Auto-ranges within volt mode: 0.45 V shows as "450" in mVOLT_MODE and 3.216 V as "3.22" in
// VOLT_MODE.
if(voltage < 1){
WheelState = mVOLT_MODE;
voltage = voltage*1000;
V_str=String.format("%.0f",voltage);
}
else{
WheelState = VOLT_MODE;
V_str=String.format("%.2f",voltage);
}
}


if(WheelState==BIGVOLT_MODE || WheelState==BIGmVOLT_MODE){
// Example: 2.5 V at the pin gives (2.5-1.96195)*168.2/6.2 ≈ 14.60 V.
voltage = (voltage-1.9619500594530321)*168.2/6.2;           ////////////  remove offset and scale for big voltage range

// Readings between -1 V and 1 V switch to millivolts, so -0.25 V shows as "-250".
if(voltage<1 && voltage> -1){
WheelState = BIGmVOLT_MODE;
voltage = voltage*1000;
V_str=String.format("%.0f",voltage);
}
else{
WheelState = BIGVOLT_MODE;
V_str=String.format("%.2f",voltage);
}
}



if(WheelState==OHM_MODE || WheelState==kOHM_MODE){


// Ranges at 1000 Ω: 1002 Ω shows as "1.00" in kOHM_MODE and 470 Ω as "470" in OHM_MODE.
if(ohm > 1000){

WheelState=kOHM_MODE;
if(ohm>230000) R_str="0.00";     //(Over 230k ,display R=0.00)
else{
ohm=ohm/1000;
R_str=String.format("%.2f",ohm);
}
}
else {
WheelState=OHM_MODE;
R_str=String.format("%.0f",ohm);
}
}
}


return;

}
catch (IOException e) {

System.out.println("IOException occured.");
}

}

}



/**
 * Handles each timer message on the UI thread and picks text and skin from WheelState. It reads
 * V_str, R_str and ohm without taking the activity lock.
 */
public class customhandler extends Handler {			// Drawing voltage

public customhandler(){

}

public void handleMessage(Message msg2) {
super.handleMessage(msg2);

switch(WheelState){

case NO_OP:
VoltageText.setText(" ");
layout.setBackgroundResource(R.drawable.dmm_skin);
break;

case VOLT_MODE:
VoltageText.setText(V_str);

layout.setBackgroundResource(R.drawable.skin_voltmode);
break;

case mVOLT_MODE:
VoltageText.setText(V_str);

layout.setBackgroundResource(R.drawable.skin_mvoltmode);
break;

case BIGVOLT_MODE:
VoltageText.setText(V_str);

layout.setBackgroundResource(R.drawable.skin_bigvoltmode);
break;

case BIGmVOLT_MODE:
VoltageText.setText(V_str);

layout.setBackgroundResource(R.drawable.skin_bigmvoltmode);
break;


case OHM_MODE:
VoltageText.setText(R_str);
layout.setBackgroundResource(R.drawable.skin_ohmmode);
break;

case kOHM_MODE:
VoltageText.setText(R_str);

layout.setBackgroundResource(R.drawable.skin_kohmmode);
break;

case SHORT_MODE:
VoltageText.setText("-------");
// Beeps only in SHORT_MODE when the latest resistance is under 0.05 Ω. A raw reading of 1 already
// gives about 0.98 Ω, so readings of 1 and above never beep.
if(ohm<0.05) mp.start();
layout.setBackgroundResource(R.drawable.skin_shortmode);
break;
}

}
}

/**
 * Appends one timestamped line to DMM_Data.txt in the public Downloads folder, for volt,
 * millivolt, ohm and kilo-ohm modes. Other modes write nothing, yet "Data Saved" is still shown.
 */
public void SaveData(){

if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
Toast.makeText(this, "SDcard Not Mounted", Toast.LENGTH_SHORT).show();
}
else
{

File path = Environment.getExternalStoragePublicDirectory(
Environment.DIRECTORY_DOWNLOADS);
File file = new File(path,"DMM_Data.txt");

    long now = System.currentTimeMillis();    // Date data 
    Date date = new Date(now);
    // Year/month/day and 24-hour time with seconds.
    SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    String strNow = sdfNow.format(date);   


try {
		    // true to set append to file flag
		    FileWriter wr = new FileWriter(file,true); 
 PrintWriter writer =new PrintWriter(wr);



// Decodes the HTML entity into the Ω character used as the unit.
String ohmsym = Html.fromHtml("&Omega;").toString();            ///  Ohm symbol


if(WheelState == VOLT_MODE){
writer.println("[ "+strNow+" ]  "+V_str+" V");}
else if(WheelState == mVOLT_MODE) 
	writer.println("[ "+strNow+" ]  "+V_str+" mV");
else if(WheelState == OHM_MODE)
writer.println("[ "+strNow+" ] "+R_str+" "+ohmsym);
else if(WheelState == kOHM_MODE)
	writer.println("[ "+strNow+" ]" +R_str+" k"+ohmsym);


		    writer.close();
		    Toast.makeText(this, "Data Saved", Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
		    e.printStackTrace();
			    Toast.makeText(this, "Data Not Saved", Toast.LENGTH_SHORT).show();
		}

}
}

public void Message_NOTIFY(){
Toast.makeText(this, "Normal Version Function", Toast.LENGTH_SHORT).show();
}

}
