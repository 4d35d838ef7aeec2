/*
 * Activity whose run method reposts itself on a Handler every second and reads the hour and minute
 * from a Calendar on each tick; dialog button clicks reach onClick, which does nothing.
 */
package spiegel1.bummerlzaehler;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import java.util.Calendar;

public class GameActivity extends Activity implements DialogInterface.OnClickListener, Runnable{
    private Handler hand=new Handler();
    private Calendar heute=Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    public void run() {

        // Reposting comes first, so the one-second cycle continues each time run executes.
        warte();
        heute.get(Calendar.HOUR_OF_DAY);
        heute.get(Calendar.MINUTE);

    }

    private void warte(){
        hand.postDelayed(this, 1000);
        //im 1-Sekunden-Takt

    }

}
