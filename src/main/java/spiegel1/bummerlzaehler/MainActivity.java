/*
 * Keeps score for a four-player, two-team card game and announces events by text-to-speech. Each
 * set is stored as one string in the "GAME" preferences under keys S1, S2 and so on: a header,
 * then one "T<team>P<factor>x<points>" entry per game. ShowData rebuilds all totals by replaying
 * those strings through CalcSet. AddToTeam and Storno edit the strings and then redraw. The
 * seating order and picture offset are also stored there. Players are edited by tapping names and
 * pictures while the edit checkbox is on, and the order is saved once all four players have been
 * picked.
 */
package spiegel1.bummerlzaehler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends Activity implements TextToSpeech.OnInitListener, View.OnClickListener
{
	private TextToSpeech tts;
	private Dialog dialog;
	/**
	 * SpielerReihenfolge[p] is the seat index (0..3) of player p in SpielerLst; it must be a
	 * permutation of 0..3, which CheckReihenfolge enforces after loading.
	 */
	private int[] SpielerReihenfolge=new int[]{0, 1, 2, 3};					// Logic
	/**
	 * Player names indexed by seat, filled by SetUserData; seats 0 and 2 form team 1, seats 1 and
	 * 3 form team 2 (see getTeamNamen).
	 */
	private String Spieler[]=new String[]{"A ", "HR", "HL", "X "};
	/**
	 * Bummerl count per team, recomputed from zero by ShowData: index 0 is charged to team 1 when
	 * team 2 wins a set, index 1 to team 2.
	 */
	private int[] Bum=new int[]{0, 0};
	/**
	 * Bummerl value of the set CalcSet last evaluated: 1 normally, 2 or 4 for a whitewash; reset
	 * to 1 at the start of each CalcSet.
	 */
	private int bum=1;
	/**
	 * Running points of teams 1 and 2 in the still open set; only written when CalcSet finds no
	 * winner.
	 */
	private int[] Punkte=new int[]{0, 0};
	/**
	 * Seat that deals the first game of the next set, computed when a set finishes and written
	 * into that set's "F" header.
	 */
	private int firstService;
	/**
	 * Number of game entries counted in the set CalcSet last parsed.
	 */
	private int spielcnt;
	/**
	 * One-based index of the current set key "S"+satzCnt; ShowData advances it past every finished
	 * set.
	 */
	private int satzCnt;
	/**
	 * Final-round state: 0 off, 1 requested by the checkbox, 2 running since letzteRundeStart, 3
	 * over.
	 */
	private int letzteRundeStatus;
	private int letzteRundeStart;
	/**
	 * Rotation 0..3 that maps seats to picture views, persisted as "Po0".
	 */
	private int OffsetUserPict=0;
	private boolean EditActive;
	/**
	 * Seat whose name is highlighted and whose picture is visible.
	 */
	private int ActUItx=0;													// UI
	/**
	 * -1 while no reordering is in progress, otherwise the last order number handed out by
	 * ShiftUser.
	 */
	private int ActReihenfolge=-1;
	/**
	 * Per-seat player data, indexed by seat and filled by SetUserData.
	 */
	private SpiDat Sp[]=new SpiDat[]{new SpiDat(), new SpiDat(), new SpiDat(), new SpiDat()};
	ImageView ImgBum1[]=new ImageView[20];
	ImageView ImgBum2[]=new ImageView[20];
	/**
	 * Scratch order being picked in ShiftUser, indexed by player number; -1 marks a player not
	 * picked yet.
	 */
	int EditReihenfolge[]={0, 0, 0, 0};
//--------------------------------- User definieren ----------------------------------
	private String SpielerLst[]=new String[]{"Greta", "Klara", "Rudolf", "Walter"};	// globele Daten
	private int SpielerImg[]=new int[]{R.drawable.anita, R.drawable.herta,
			R.drawable.helmut, R.drawable.herbert};
	private int SpielerUItx[]=new int[]{R.id.txtUser11, R.id.txtUser22, 	// UI
			R.id.txtUser13, R.id.txtUser24};
	private int SpielerUIimg[]=new int[]{R.id.pictUser1, R.id.pictUser2,
			R.id.pictUser3, R.id.pictUser4};
//------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only the Bummerl grids are built here; listeners and stored data are set up later in
		// onInit, after the speech engine reports back.
		setContentView(R.layout.activity_main);
		tts=new TextToSpeech(this, this);
	    TableLayout tbl1=(TableLayout)findViewById(R.id.tblBummerl1);
	    InitBum(tbl1, ImgBum1);
	    TableLayout tbl2=(TableLayout)findViewById(R.id.tblBummerl2);
	    InitBum(tbl2, ImgBum2);
	}

	/**
	 * Creates one icon per array slot in rows of five, adding each row to the table when it is
	 * created so later icons go into an already attached row; for example, 20 icons give four
	 * rows. Initially only the first icon is shown.
	 */
	void InitBum(TableLayout ll, ImageView ImgBum[])
	{
		TableRow rw=null;
		int r;
		for(r=0;r<ImgBum.length;++r)
		{
			if(r%5==0)
			{
				rw=new TableRow(this);
			}
			ImgBum[r]=new ImageView(this);
			ImgBum[r].setImageResource(R.drawable.bummerl);
			ImgBum[r].setVisibility(View.VISIBLE);
			TableRow.LayoutParams params=new TableRow.LayoutParams(40, 40);
			params.setMargins(2, 2, 2, 2);
			ImgBum[r].setLayoutParams(params);
	        rw.addView(ImgBum[r]);
			if(r%5==0)
			{
				ll.addView(rw);
			}
		}
		int BumCnt=1;
		for(int i=0;i<ImgBum.length;++i)
		{
			ImgBum[i].setVisibility(i<BumCnt ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	/**
	 * Callback of the TextToSpeech created in onCreate; all click handling starts only from here.
	 * Any failure during setup is shown in an alert instead of ending the activity.
	 */
	@Override
	public void onInit(int status)
	{
		try
		{
			findViewById(R.id.btnOK1).setOnClickListener(this);
			findViewById(R.id.btnOK2).setOnClickListener(this);
			findViewById(R.id.btnStorno).setOnClickListener(this);
			findViewById(R.id.btnSetting).setOnClickListener(this);
			findViewById(R.id.chkFinale).setOnClickListener(this);
			findViewById(R.id.chkUserEdit).setOnClickListener(this);
			findViewById(R.id.pictUser1).setOnClickListener(this);
			findViewById(R.id.pictUser2).setOnClickListener(this);
			findViewById(R.id.pictUser3).setOnClickListener(this);
			findViewById(R.id.pictUser4).setOnClickListener(this);
			findViewById(R.id.txtUser11).setOnClickListener(this);
			findViewById(R.id.txtUser22).setOnClickListener(this);
			findViewById(R.id.txtUser13).setOnClickListener(this);
			findViewById(R.id.txtUser24).setOnClickListener(this);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  				// to not sleep
	
			// Order matters: the stored order is loaded, repaired if it is not a permutation,
			// mapped onto seats, drawn, and then the scores are replayed.
			LoadUserData();
			CheckReihenfolge();
			SetUserData();
			SetUserToUI();
			ShowData();
		}
		catch(Exception ex)
		{
			AlertDialog.Builder dlgAlert=new AlertDialog.Builder(this);
	        dlgAlert.setMessage(ex.getMessage());
	        dlgAlert.setTitle("Fehler oninit");
	        dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int which){}
	        });
	        dlgAlert.setCancelable(true);
	        dlgAlert.create().show();
		}
	}

	@Override
	public void onBackPressed()
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onBackPressed();
	}
	@Override
	protected void onPause()
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPause();
	}
	/**
	 * Single handler for the main screen and the settings dialog, dispatched by view id.
	 */
	@Override
	public void onClick(View v)
	{
		// An empty text flushes the speech queue, so a new tap cuts off any announcement still
		// playing.
		Speak("");						// stop last
		
		CheckLetzteRunde();
		if(v.getId()==R.id.btnStorno)
		{
			if(!EditActive) Storno();
		}
		else if(v.getId()==R.id.pictUser1) ShiftUserImg();
		else if(v.getId()==R.id.pictUser2) ShiftUserImg();
		else if(v.getId()==R.id.pictUser3) ShiftUserImg();
		else if(v.getId()==R.id.pictUser4) ShiftUserImg();
		else if(v.getId()==R.id.txtUser11) ShiftUser(0);
		else if(v.getId()==R.id.txtUser22) ShiftUser(1);
		else if(v.getId()==R.id.txtUser13) ShiftUser(2);
		else if(v.getId()==R.id.txtUser24) ShiftUser(3);
		else if(!EditActive && v.getId()==R.id.chkFinale)
		{
			CheckLetzteRunde();
			ShowData();
		}
		else if(v.getId()==R.id.btnSetting) SetupUser();
		else if(v.getId()==R.id.btnNewGame1) NewGame();
		else if(v.getId()==R.id.btnCancel) StatistClose();
		else if(v.getId()==R.id.chkUserEdit)
		{
			CheckBox chkUed=(CheckBox)findViewById(R.id.chkUserEdit);
			EditActive=chkUed.isChecked();
			if(!EditActive) ActReihenfolge=-1;
			ShowData();
		}
		else
		{
			// The radio button tags hold the numbers: group 2 gives the points and group 1 the
			// multiplier.
			if(!EditActive)
			{
			    RadioGroup rbg=(RadioGroup)findViewById(R.id.radioGroup2);
			    RadioButton rb=(RadioButton)findViewById(rbg.getCheckedRadioButtonId());
			    int punkte=Integer.parseInt((String)rb.getTag());
			    rbg=(RadioGroup)findViewById(R.id.radioGroup1);
			    rb=(RadioButton)findViewById(rbg.getCheckedRadioButtonId());
			    int faktor=Integer.parseInt((String)rb.getTag());
			    if(v.getId()==R.id.btnOK1) AddToTeam(1, punkte, faktor);
			    else if(v.getId()==R.id.btnOK2) AddToTeam(2, punkte, faktor);
			}
		}
	}

	
	/**
	 * Empty text uses QUEUE_FLUSH to stop speech; anything else is queued behind what is already
	 * being spoken.
	 */
	void Speak(String text)
	{
		if(text.length()==0) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null); 	// interrupt
		else tts.speak(text, TextToSpeech.QUEUE_ADD, null);  					// add
	}

	/**
	 * Moves the final round from 0 to 1 when the box is checked, announcing it once; unchecking
	 * only cancels a request that ShowData has not yet started (state 1).
	 */
	private void CheckLetzteRunde()
	{
		CheckBox chk=(CheckBox)findViewById(R.id.chkFinale);
		if(chk.isChecked())
		{
			if(letzteRundeStatus==0)
			{
				letzteRundeStatus=1;
				Speak(" letzte Runde");
			}
		}
		else
		{
			if(letzteRundeStatus==1) letzteRundeStatus=0;
		}
	}
	
	@SuppressWarnings("deprecation")
	void SetupUser()
	{
		// Full-screen statistics dialog listing up to 15 stored sets, one table each; its New Game
		// and Cancel buttons are handled by onClick.
		dialog=new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.inituser);
		Button btnNewGame=(Button)dialog.findViewById(R.id.btnNewGame1);
		btnNewGame.setOnClickListener(this);
		Button btnCancel=(Button)dialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
	    SharedPreferences pref=getSharedPreferences("GAME", MODE_PRIVATE);
		LinearLayout ll=(LinearLayout)dialog.findViewById(R.id.llDaten);
		ll.removeAllViews();

		for(int i=1;i<16;++i)
		{
			TableLayout tbl=new TableLayout(this);
			TableLayout.LayoutParams param=new TableLayout.LayoutParams();
			param.setMargins(2, 2, 2, 2);
			param.width=250;
			tbl.setLayoutParams(param);
	        ll.addView(tbl);
			String dat=pref.getString("S"+i, "");
			SetSpieltabUI(dat, tbl);
		}
		TextView lbl=(TextView)dialog.findViewById(R.id.txtData0);
		lbl.setText(pref.getString("S1", ""));
		lbl=(TextView)dialog.findViewById(R.id.txtData1);
		lbl.setText(pref.getString("S2", ""));
		dialog.show();
	}
	
	/**
	 * Stores the seat of each player as "Uo0".."Uo3" plus the picture offset.
	 */
	void SaveUserData()
	{
	    SharedPreferences pref=getSharedPreferences("GAME", MODE_PRIVATE);
	    SharedPreferences.Editor edit=pref.edit();
		for(int j=0;j<4;++j)
		{
			edit.putInt("Uo"+j, SpielerReihenfolge[j]);
			edit.commit();
		}
		edit.putInt("Po"+0, OffsetUserPict);
		edit.commit();
	}
	
	void SetupUserSave()
	{
	    SharedPreferences pref=getSharedPreferences("GAME", MODE_PRIVATE);
		TextView lbl=(TextView)dialog.findViewById(R.id.txtData0);
		lbl.setText(pref.getString("S1", ""));
		lbl=(TextView)dialog.findViewById(R.id.txtData1);
		lbl.setText(pref.getString("S2", ""));
		
		dialog.dismiss();
	}
	
// ----------------------------- Storno letztes Spiel -------------------------------
	void Storno()
	{
	    SharedPreferences pref=getSharedPreferences("GAME", MODE_PRIVATE);
	    SharedPreferences.Editor edit=pref.edit();
	    for(;;)
	    {
			String dat=pref.getString("S"+satzCnt, "");
			String tmp;
			if(dat.contains("T"))
			{
				tmp=dat.substring(dat.lastIndexOf("T"));
				// A lone trailing "T" carries no entry, so it does not count as a game to remove.
				if(tmp.length()>1)
				{
					String dat1=dat.substring(0, dat.lastIndexOf("T"));
					edit.putString("S"+satzCnt, dat1);
					edit.commit();
					Speak("Storno letztes spiel ");
					ShowData();
					return;
				}
			}
			if(satzCnt<=1) return;
			--satzCnt;
	    }
	}
	
	void StatistClose()
	{
		dialog.dismiss();
	}

	/**
	 * Exports the sets to a file, then blanks every key from the current set down to S1 and
	 * restarts at set 1.
	 */
	void NewGame()
	{
		dialog.dismiss();
	    SharedPreferences pref=getSharedPreferences("GAME", MODE_PRIVATE);
	    SharedPreferences.Editor edit=pref.edit();
	    WriteToFile(pref);
	    while(satzCnt>0)
	    {
			edit.putString("S"+satzCnt, "");
			edit.commit();
	        --satzCnt;
	    }
	    satzCnt=1;
	    letzteRundeStatus=0;
	    ShowData();
	}
	

	/**
	 * Writes each stored set as one line to a file on external storage, silently skipping the
	 * export if that is not writable. The file name uses characters 1 to 13 of the first set,
	 * which by AddToTeam's format is the "yyyyMMdd_HHmm" stamp.
	 */
	void WriteToFile(SharedPreferences pref)
	{
		File sd=Environment.getExternalStorageDirectory();
        if(!sd.canWrite()) return;
        
        File f=null;
        FileWriter fw=null;
        for(int i=1;i<30;++i)
        {
			String dat=pref.getString("S"+i, "");
			if(dat.length()>5)
			{
				if(i==1)
				{
			        f=new File(sd, "/Bum"+dat.substring(1,14)+".txt");
					try
					{
						fw=new FileWriter(f);
					}
					catch(IOException e1)
					{
						e1.printStackTrace();
					}
				}
				try
				{
					fw.write(dat+"\n");
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}   
			}
			else
			{
				// Short entries at index 1 or 2 do not end the export; from index 3 on, the first
				// short entry closes the file and stops.
				if(i>2)
				{
					try
					{
						if(fw!=null) fw.close();
					}
					catch(IOException e1)
					{
						e1.printStackTrace();
					}
			        return;
				}
			}
        }
	}

// ----------------------------- Daten anzeigen -------------------------------
	void ShowData()
	{
		// Replays every set from S1: CalcSet returns true and advances satzCnt for each finished
		// set, and the loop stops at the first set without a winner, including an empty one.
		satzCnt=1;
	    Bum[0]=0;
	    Bum[1]=0;
	    SharedPreferences pref=getSharedPreferences("GAME", MODE_PRIVATE);
	    String dat;
		for(;;)
		{
			dat=pref.getString("S"+satzCnt, "");
			if(!CalcSet(dat, false)) break;
			SetToUI(dat, false);
		}
		// A requested final round starts at the first open set; it is over once four more sets
		// have been finished, e.g. start 5 ends when satzCnt reaches 9.
		if(letzteRundeStatus==1)
		{
			letzteRundeStatus=2;
			letzteRundeStart=satzCnt;
		}
		else if(letzteRundeStatus==2)
		{
			if(letzteRundeStart+4<=satzCnt)
			{
				letzteRundeStatus=3;
				Speak("Geim ouwer");
			}
		}
		SetToUI(dat, false);
		TableLayout tbl1=(TableLayout)findViewById(R.id.tblSpiele);
		SetSpieltabUI(dat, tbl1);
	}
	
	
// ----------------------------- User Reihenfolge veraendern -------------------------------
	void ShiftUserImg()
	{
		if(EditActive)
		{
			// Cycles the picture rotation 0,1,2,3,0 and saves it immediately.
			OffsetUserPict=(OffsetUserPict+1) % 4;
			SetUserData();
			SetUserToUI();
			SaveUserData();
		}
	}

	/**
	 * In edit mode, tapping a name that is not highlighted just highlights it; tapping the
	 * highlighted name starts picking. Each later tap gives the tapped player the next order
	 * number, repeats are ignored, and the fourth distinct player completes the new seat order,
	 * which is applied and saved.
	 */
	void ShiftUser(int no)
	{
		if(EditActive)
		{
			if(no==ActUItx || ActReihenfolge>=0)
			{
				ActUItx=no;
				if(ActReihenfolge<0)
				{
					EditReihenfolge[0]=-1;				// mark
					EditReihenfolge[1]=-1;
					EditReihenfolge[2]=-1;
					EditReihenfolge[3]=-1;
				}
				// Sp[no].Nr is the player sitting at the tapped seat, so the order number becomes
				// that player's new seat.
				if(EditReihenfolge[Sp[no].Nr]<0) EditReihenfolge[Sp[no].Nr]=++ActReihenfolge;	// each name once
				if(ActReihenfolge>=3)
				{
					ActReihenfolge=-1;
					for(int k=0;k<4;++k)
					{
						SpielerReihenfolge[k]=EditReihenfolge[k];
					}
					SetUserData();
					SetUserToUI();
					SaveUserData();
				}
				else SetUserToUI();
			}
			else
			{
				ActUItx=no;
				SetUserData();
				SetUserToUI();
			}
		}
	}
	
	/**
	 * The edit checkbox label shows the raw order and offset, e.g. "R 0,1,2,3,  pictOff 1". The
	 * active seat is yellow in play, cyan in edit mode, and green while picking. Other seats are
	 * reset only when no picking is in progress, so seats already picked stay colored.
	 */
	void SetUserToUI()
	{
		String s="R ";
		for(int j=0;j<4;++j)
		{
			s+=SpielerReihenfolge[j]+",";
		}
		s+="  pictOff "+OffsetUserPict;
		CheckBox chkUed=(CheckBox)findViewById(R.id.chkUserEdit);
		chkUed.setText(s);
		for(int j=0;j<4;++j)
		{
			TextView tx=(TextView)findViewById(Sp[j].UItx);
			tx.setText(Sp[j].Name);
			ImageView img;
			img=(ImageView)findViewById(Sp[j].UIimg);
			img.setImageResource(Sp[j].Img);
			if(j==ActUItx)
			{
				tx.setTextColor(Color.BLACK);   
				if(EditActive)
				{
					if(ActReihenfolge<0) tx.setBackgroundColor(Color.CYAN);
					else tx.setBackgroundColor(Color.GREEN);
				}
				else
				{
	 				tx.setBackgroundColor(Color.YELLOW);
				}
				img.setVisibility(View.VISIBLE);
			}
			else
			{
				if(ActReihenfolge<0)
				{
					tx.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
					tx.setBackgroundColor(Color.TRANSPARENT);
				}
				img.setVisibility(View.INVISIBLE);
			}
		}
	}

// ----------------------------- Punkte anzeigen -------------------------------
	void SetToUI(String dat, boolean withSpeech)
	{
		TextView text=(TextView)findViewById(R.id.txtBummerl1);
		text.setText(""+Bum[0]);
		text=(TextView)findViewById(R.id.txtBummerl2);
		text.setText(""+Bum[1]);
	    for(int i=0;i<ImgBum1.length;++i)
	    {
	        ImgBum1[i].setVisibility(i<Bum[0] ? View.VISIBLE : View.INVISIBLE);
	    }
	    for(int k=0;k<ImgBum2.length;++k)
	    {
	        ImgBum2[k].setVisibility(k<Bum[1] ? View.VISIBLE : View.INVISIBLE);
	    }
		text=(TextView)findViewById(R.id.txtSpielCnt);
		// Sets left in the final round: with the final round starting at set 5 and satzCnt 6, leRu
		// is 3.
		int leRu=4-satzCnt+letzteRundeStart;
		if(letzteRundeStatus>=2)
		{
			text.setText(" "+satzCnt+" ("+leRu+")");
		}
		else
		{
			text.setText(" "+satzCnt);
		}
		text=(TextView)findViewById(R.id.txtSpielNr);
		text.setText(" "+spielcnt);
		text=(TextView)findViewById(R.id.txtSpielstand);
		text.setText(Punkte[0]+" : "+Punkte[1]);

		TableLayout tbl1=(TableLayout)findViewById(R.id.tblSpiele);
		SetSpieltabUI(dat, tbl1);
		// Dealer rotates one seat per game, and each set starts one seat further on; e.g. set 3
		// after two games gives (2+2)%4 = 0.
		int nextPlayer=(spielcnt+((satzCnt-1) % 4)) % 4;
		if(withSpeech)
		{
			// spielcnt is 0 only right after a set was finished in AddToTeam, so these
			// announcements fire once per set.
			if(letzteRundeStatus>=2 && spielcnt==0)
			{
				if(leRu==3) Speak("zweites Spiel gibt "+Spieler[nextPlayer]);
				else if(leRu==2) Speak("drittes Spiel gibt "+Spieler[nextPlayer]);
				else if(leRu==1) Speak("Letztes Spiel gibt "+Spieler[nextPlayer]);
				else
				{
					// A final set that ended with a double or quadruple Bummerl extends the game
					// by another set.
					if(bum>1)
					{
						Speak("mit aanam doppelta bummerl hört maa nid uf. also "+
									Spieler[nextPlayer]+" git noo amol");
					}
					else
					{
						Speak("fertig aus die Maus");
						String s;
						// Margin word from the Bummerl difference: up to 2 "knapp", up to 5
						// nothing, more "suverän". Fewer Bummerl wins; Bum[0] belongs to team 1
						// and getTeamNamen(0) names team 2.
						if(Bum[0]-Bum[1]<=5 && Bum[1]-Bum[0]<=5) s="  ";
						else s=" suverän ";
						if(Bum[0]-Bum[1]<=2 && Bum[1]-Bum[0]<=2) s=" knapp ";
						if(Bum[0]>Bum[1])
						{
							Speak(getTeamNamen(0)+" haben "+s+" gewonnen");
							Speak(getTeamNamen(1)+"gratulieren");
						}
						else if(Bum[0]<Bum[1])
						{
							Speak(getTeamNamen(1)+" haben "+s+" gewonnen");
							Speak(getTeamNamen(0)+"gratulieren");
						}
						else
						{
							Speak("unentschieden, vielleicht noch ein entscheidungs spiel?");
						}
					}
				}
			}
			else Speak("Nächstes Spiel gibt "+Spieler[nextPlayer]);
		}
		SetActivUser(nextPlayer);
	}

	/**
	 * Draws one set into a table, leaving it as is when the string is empty. The header text from
	 * its sixth character on goes in the first row. Each entry gets a row, with its
	 * "factorxpoints" text in the column of its team: "1P2x3" shows "2x3" on the left, "--" on the
	 * right.
	 */
	void SetSpieltabUI(String dat, TableLayout tbl1)
	{
		if(dat.length()>0)
		{
			String[] a=dat.split("T");
			tbl1.removeAllViews();

				TableRow rw0=new TableRow(this);
				TextView tx0=new TextView(this);
				if(a[0].length()>5)
				{
					tx0.setText(a[0].substring(5));
				}
				rw0.addView(tx0, 70, 40);
				tbl1.addView(rw0, 150, 40);
			for(int i=1;i<a.length;++i)
			{
				if(a[i].length()>2)
				{
					TableRow rw=new TableRow(this);
					TextView tx1=new TextView(this);
					TextView tx2=new TextView(this);
					TableRow.LayoutParams param=new TableRow.LayoutParams(70, 40);
					tx1.setLayoutParams(param);
					tx2.setLayoutParams(param);
					String s=a[i].substring(0,1);
					if(s.equals("1"))
					{
						tx1.setText(a[i].substring(2));
						tx2.setText("--");
					}
					else
					{
						tx1.setText("--");
						tx2.setText(a[i].substring(2));
					}
					rw.addView(tx1);
					rw.addView(tx2);
					tbl1.addView(rw);
				}
			}
		}
	}


// ----------------------------- Logik -------------------------------
	void SetActivUser(int i)
	{
		ActUItx=i;
		SetUserToUI();
	}
	
	/**
	 * Missing keys default to the identity order and offset 0.
	 */
	void LoadUserData()
	{
	    SharedPreferences pref=getSharedPreferences("GAME", MODE_PRIVATE);
	    for(int i=0;i<4;++i)
		{
			int dat=pref.getInt("Uo"+i, -1);
			if(dat<0) dat=i;
			SpielerReihenfolge[i]=dat;
		}
	    OffsetUserPict=pref.getInt("Po"+0, 0);
	}
	
	/**
	 * For each seat value 0..3 looks for a player holding it; if any is absent, the order is reset
	 * to the identity.
	 */
	void CheckReihenfolge()										// wenn keine gueltige Reihenfolge, neu aufbauen
	{
		int i,j;
		for(i=0;i<4;++i)
		{
			for(j=0;j<4;++j)	if(SpielerReihenfolge[j]==i) break;
			if(j==4)
			{
				for(i=0;i<4;++i) SpielerReihenfolge[i]=i;		// rebuild
				break;
			}
		}
	}
	
	/**
	 * Places player p at seat r = SpielerReihenfolge[p]. The name view follows the seat, while the
	 * picture view is shifted by the offset: seat 3 with offset 1 uses picture view 0.
	 */
	void SetUserData()
	{
		for(int p=0;p<4;++p)
		{
			int r=SpielerReihenfolge[p];
			Sp[r].Nr=p;
			Sp[r].Name=SpielerLst[p];
			Sp[r].Img=SpielerImg[p];
			int o=(OffsetUserPict+r) % 4; 
			Sp[r].UIimg=SpielerUIimg[o];
			Sp[r].UItx=SpielerUItx[r];
	
		}
		for(int i=0;i<4;++i)
		{
			Spieler[i]=Sp[i].Name;
		}
	}

	/**
	 * Reads names "U0".."U3" into the seat name array, falling back to "User"+index.
	 */
	void LoadUserNamen()
	{
	    SharedPreferences pref=getSharedPreferences("GAME", MODE_PRIVATE);
	    for(int i=0;i<4;++i)
		{
			String dat=pref.getString("U"+i, "");
			if(dat.length()==0) dat="User"+i;
			Spieler[i]=dat;
		}
	}


// ----------------------------- Spielstand Logik -------------------------------
	void AddToTeam(int TeamNr, int Punkte, int Faktor)
	{
	    SharedPreferences pref=getSharedPreferences("GAME", MODE_PRIVATE);
	    SharedPreferences.Editor edit=pref.edit();
		String dat=pref.getString("S"+satzCnt, "");
		if(dat.length()==0)
		{
			if(satzCnt==1)							// first game add data
			{
				SimpleDateFormat df=new SimpleDateFormat("yyyyMMdd_HHmm");
				dat=String.format("D%sR", df.format(new Date()));
				for(int i=0;i<4;++i)
				{
					dat+=Sp[i].Nr+","+Sp[i].Name+";";
				}
			}
			dat+="F"+firstService+","+Sp[firstService].Nr+","+Sp[firstService].Name;
		}
		dat+="T"+TeamNr+"P"+Faktor+"x"+Punkte;
		edit.putString("S"+satzCnt, dat);
		edit.commit();
		String s=" "+Punkte;
		if(Faktor>1) s+=" "+(Punkte*Faktor); 
		Speak(s+" für "+getTeamNamen(TeamNr));
		if(CalcSet(dat, true))
		{
			spielcnt=0;
			this.Punkte[0]=0;
			this.Punkte[1]=0;
			edit.putString("S"+satzCnt, "");
			edit.commit();
		}
		SetToUI(dat, true); 
	}

	/**
	 * Sums factor times points per team over the entries of one set string. It returns true,
	 * charges the losing team its Bummerl, and advances satzCnt once a team reaches 24; e.g.
	 * "T1P2x3T2P1x2" gives 6 : 2 and false. A parse error also yields false.
	 */
	boolean CalcSet(String dat, boolean withSpeech)
	{
		int pk1=0;
		int pk2=0;
		Boolean vierfach1=false;
		Boolean vierfach2=false;
		try
		{
			bum=1;
			String s[]=dat.split("T");
			spielcnt=0;
		    for(int i=0;i<s.length;++i)
			{
				// Segments of two characters or fewer, and the header, which starts with "D" or
				// "F", are not counted as games.
				if(s[i].length()>2)
				{
					if(s[i].startsWith("1"))
					{
						String[] s0=s[i].substring(2).split("x");
						pk1+=Integer.parseInt(s0[0])*Integer.parseInt(s0[1]);
						// Flag for the quadruple Bummerl: this team reached exactly 23 while the
						// other still had 0.
						if(pk1==23 && pk2==0) vierfach1=true;
						++spielcnt;
					}
					if(s[i].startsWith("2"))
					{
						String[] s0=s[i].substring(2).split("x");
						pk2+=Integer.parseInt(s0[0])*Integer.parseInt(s0[1]);
						if(pk2==23 && pk1==0) vierfach2=true;
						++spielcnt;
					}
				}
			}
			String bummerltxt="ein ";
			if(pk1>=24)
			{
				if(withSpeech) Speak(getTeamNamen(1)+" haben gewonnen");
				// The losing team without any points gets two Bummerl, or four if the flag of that
				// team is set.
				if(pk2==0)
				{
					bummerltxt="doppeltes ";
					bum=2;
				}
				if(vierfach2)
				{
					bummerltxt="4 ";
					bum=4;
				}
				if(withSpeech) Speak(bummerltxt+" Bummerl für "+getTeamNamen(2));
				Bum[1]+=bum;
			}
			else if(pk2>=24)
			{
				if(withSpeech) Speak(getTeamNamen(2)+" haben gewonnen");
				if(pk1==0)
				{
					bummerltxt=("doppeltes");
					bum=2;
				}
				if(vierfach1)
				{
					bummerltxt=("4 ");
					bum=4;
				}
				if(withSpeech) Speak(bummerltxt+" Bummerl für "+getTeamNamen(1));
				Bum[0]+=bum;
			}
			else
			{
				if(withSpeech) Speak(pk1+" zu "+pk2);
				Punkte[0]=pk1;
				Punkte[1]=pk2;
				return false;
			}
			++satzCnt;
			// Same dealer formula as in SetToUI, applied to the set just opened.
			firstService=(spielcnt+((satzCnt-1) % 4)) % 4;
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * 1 gives the names at seats 0 and 2; any other value gives seats 1 and 3.
	 */
	private String getTeamNamen(int Nr)
	{
		if(Nr==1) return Spieler[0]+" und "+Spieler[2];
		else return Spieler[1]+" und "+Spieler[3];
	}
}
