/*
 * Gives payment screens a shared colour theme. An implementing activity returns itself from
 * self(), and the default setColors looks up its views by ID and paints the window background, the
 * four buttons, labels, radio buttons and the email field. The palette follows
 * Config.getDesigne(): 0 uses the fields ending in 0, 1 uses those ending in 1, and any other
 * value leaves every view untouched. Each view is fetched and cast directly, so the activity's
 * layout must hold all these IDs with matching widget types, and the content view must be set
 * before setColors runs.
 */
package ru.welrozo.rkmobwaiter4.interfaces;

import android.app.Activity;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import ru.welrozo.rkmobwaiter4.Config;
import ru.welrozo.rkmobwaiter4.R;

public interface IPaymentActivity
{
    /**
     * Colours are #rrggbb strings for Color.parseColor, and a malformed one throws only when
     * setColors reaches it. The trailing digit matches the design index.
     */
    String _bkgColor0 = "#fdf2dc";
    String _bkgColor1 = "#f1e8cb";
    String _btnColor0 = "#39393e";
    String _btnColor1 = "#455765";
    String _btnTxtColor0 = "#f7f7f7";
    String _btnTxtColor1 = "#f7f7f7";
    String _lblTxtColor0 = "#070707";
    String _lblTxtColor1 = "#455765";
    String _lblEditColor0 = "#020202";
    String _lblEditColor1 = "#070707";


    default void setColors(){
        if(Config.getDesigne() == 0){
            // The root view above the content frame is painted, so the background covers the whole
            // window hierarchy rather than just the layout.
            self().findViewById(android.R.id.content).getRootView().setBackgroundColor(Color.parseColor(_bkgColor0));
            // Each button takes two calls: background through the plain View, then text colour
            // through a Button cast.
            self().findViewById(R.id.cashbutton).setBackgroundColor(Color.parseColor(_btnColor0));
            ((Button)self().findViewById(R.id.cashbutton)).setTextColor(Color.parseColor(_btnTxtColor0));
            self().findViewById(R.id.exitbutton).setBackgroundColor(Color.parseColor(_btnColor0));
            ((Button)self().findViewById(R.id.exitbutton)).setTextColor(Color.parseColor(_btnTxtColor0));
            self().findViewById(R.id.returnbutton).setBackgroundColor(Color.parseColor(_btnColor0));
            ((Button)self().findViewById(R.id.returnbutton)).setTextColor(Color.parseColor(_btnTxtColor0));
            // After this button, editEmail is coloured twice. The later call wins, so it ends with
            // _lblEditColor0 rather than the button text colour.
            self().findViewById(R.id.cardbutton).setBackgroundColor(Color.parseColor(_btnColor0));
            ((Button)self().findViewById(R.id.cardbutton)).setTextColor(Color.parseColor(_btnTxtColor0));
            ((EditText)self().findViewById(R.id.editEmail)).setTextColor(Color.parseColor(_btnTxtColor0));
            ((TextView)self().findViewById(R.id.sumLabelRecv)).setTextColor(Color.parseColor(_lblTxtColor0));
            ((TextView)self().findViewById(R.id.sumLabelChange)).setTextColor(Color.parseColor(_lblTxtColor0));
            ((TextView)self().findViewById(R.id.sumLabel)).setTextColor(Color.parseColor(_lblTxtColor0));
            ((TextView)self().findViewById(R.id.changeEdit)).setTextColor(Color.parseColor(_lblTxtColor0));
            ((RadioButton)self().findViewById(R.id.radioPhone)).setTextColor(Color.parseColor(_lblTxtColor0));
            ((RadioButton)self().findViewById(R.id.radioEmail)).setTextColor(Color.parseColor(_lblTxtColor0));
            ((TextView)self().findViewById(R.id.sumEdit)).setTextColor(Color.parseColor(_lblTxtColor0));
            ((EditText)self().findViewById(R.id.editEmail)).setTextColor(Color.parseColor(_lblEditColor0));

        }
        else if(Config.getDesigne() == 1){
            // Design 1 follows the same sequence with the 1 palette and also sets radioEmail's
            // highlight colour.
            self().findViewById(android.R.id.content).getRootView().setBackgroundColor(Color.parseColor(_bkgColor1));
            self().findViewById(R.id.cashbutton).setBackgroundColor(Color.parseColor(_btnColor1));
            ((Button)self().findViewById(R.id.cashbutton)).setTextColor(Color.parseColor(_btnTxtColor1));
            self().findViewById(R.id.exitbutton).setBackgroundColor(Color.parseColor(_btnColor1));
            ((Button)self().findViewById(R.id.exitbutton)).setTextColor(Color.parseColor(_btnTxtColor1));
            self().findViewById(R.id.returnbutton).setBackgroundColor(Color.parseColor(_btnColor1));
            ((Button)self().findViewById(R.id.returnbutton)).setTextColor(Color.parseColor(_btnTxtColor1));
            // As in design 0, editEmail is set twice and keeps the last value, _lblEditColor1.
            self().findViewById(R.id.cardbutton).setBackgroundColor(Color.parseColor(_btnColor1));
            ((Button)self().findViewById(R.id.cardbutton)).setTextColor(Color.parseColor(_btnTxtColor1));
            ((EditText)self().findViewById(R.id.editEmail)).setTextColor(Color.parseColor(_btnTxtColor1));
            ((TextView)self().findViewById(R.id.sumLabelRecv)).setTextColor(Color.parseColor(_lblTxtColor1));
            ((TextView)self().findViewById(R.id.sumLabelChange)).setTextColor(Color.parseColor(_lblTxtColor1));
            ((TextView)self().findViewById(R.id.sumLabel)).setTextColor(Color.parseColor(_lblTxtColor1));
            ((TextView)self().findViewById(R.id.changeEdit)).setTextColor(Color.parseColor(_lblTxtColor1));
            ((RadioButton)self().findViewById(R.id.radioPhone)).setTextColor(Color.parseColor(_lblTxtColor1));
            ((RadioButton)self().findViewById(R.id.radioEmail)).setTextColor(Color.parseColor(_lblTxtColor1));
            ((RadioButton)self().findViewById(R.id.radioEmail)).setHighlightColor(Color.parseColor(_lblTxtColor1));
            ((TextView)self().findViewById(R.id.sumEdit)).setTextColor(Color.parseColor(_lblTxtColor1));
            ((EditText)self().findViewById(R.id.editEmail)).setTextColor(Color.parseColor(_lblEditColor1));
        }
    }

    /**
     * Must return the activity whose layout holds the themed views, because setColors calls it for
     * every lookup.
     */
    Activity self();

    /**
     * Blocks the calling thread for the given milliseconds. An InterruptedException ends the wait
     * early and is not rethrown.
     */
    static void sleep(int msec) {
        try {
            Thread.sleep( msec );
        }
        catch (InterruptedException e) {}
    }

}
