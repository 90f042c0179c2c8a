/*
 * Lets a user send a contact request to an engineer. onCreate makes sure a Firebase user exists,
 * starting an anonymous sign-in if none is found, and logs an "open_module" activity report. The
 * send button calls openmail, which checks the four form fields in order. Only when all of them
 * pass does it hand them to uploadData, which writes a Request under "requests" and reports the
 * outcome in a dialog or toast. Sign-in finishes asynchronously and fills firebaseUser, which
 * openmail reads; until it is set, sending shows the error dialog.
 */
package solvelor.meureservatrio;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;

public class ContactEngineer extends AppCompatActivity
{
    /**
     * Kept so the anonymous listener callbacks can build dialogs and toasts on this activity,
     * since inside them this refers to the listener.
     */
    Context mContext;
    FirebaseAuth firebaseAuth;
    /**
     * Null until onCreate finds a current user or the anonymous sign-in succeeds; openmail refuses
     * to send while it is null.
     */
    FirebaseUser firebaseUser;
    FirebaseDatabase mFirebaseDatabase;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseUser = firebaseAuth.getCurrentUser();
        mContext = this;
        if(firebaseUser == null)
        {
            signIn();
        }
        setContentView(R.layout.contact_engineer_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        // Each opening of the screen is added as a new pushed child of "activities", with a
        // day-month-year hours:minutes timestamp and the device's ANDROID_ID.
        DatabaseReference dbRef = mFirebaseDatabase.getReference().child("activities");
        String log_date = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new java.util.Date().getTime());
        String deviceID = new DeviceData(this).getID();
        Report rep = new Report("open_module", "contact_engineer", log_date, deviceID);
        dbRef.push().setValue(rep);
    }

    /**
     * Same lookup as DeviceData.getID: reads Settings.Secure.ANDROID_ID, logs it under the
     * DEVICEID tag and returns it.
     */
    public String getAndroidId()
    {
        String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("DEVICEID", deviceID);
        return deviceID;
    }

    public void signIn()
    {
        // Runs asynchronously, so onCreate sets the layout before this listener fires. On failure
        // only a dialog is shown, and firebaseUser stays null.
        firebaseAuth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>()
        {
            @Override
            public void onComplete(Task<AuthResult> authResultTask)
            {
                if(authResultTask.isSuccessful())
                {
                    firebaseUser = authResultTask.getResult().getUser();
                }
                else
                {

                    AlertDialog.Builder aD = new AlertDialog.Builder(mContext);
                    aD.setMessage("Não foi possível acessar o sistema no momento. Por favor, tente mais tarde.");
                    aD.setTitle("Erro");
                    aD.setPositiveButton("OK", null);
                    aD.show();

                }
            }
        });
    }

    /**
     * Checks run in field order and stop at the first failure, which gets a toast and focus. For
     * example, the name "Ana" fails for lacking a space while "Ana Lima" passes. A phone needs at
     * least eight characters, and details need at least five characters including a space.
     */
    public void openmail(View v)
    {
        if(firebaseUser == null)
        {
            AlertDialog.Builder aD = new AlertDialog.Builder(mContext);
            aD.setMessage("Não foi possível acessar o sistema no momento. Por favor, tente mais tarde.");
            aD.setTitle("Erro");
            aD.setPositiveButton("OK", null);
            aD.show();
        }
        else
        {
            EditText eTName = (EditText) findViewById(R.id.cel_name);
            EditText eTEmail = (EditText) findViewById(R.id.cel_email);
            EditText eTPhone = (EditText) findViewById(R.id.cel_phone);
            EditText eTDetails = (EditText) findViewById(R.id.cel_details);
            // Concatenating with "" turns each Editable into a String for the length and contains
            // checks.
            String tName = "" + eTName.getText();
            String tEmail = "" + eTEmail.getText();
            String tPhone = "" + eTPhone.getText();
            String tDetails = "" + eTDetails.getText();
            if(tName.length() < 3 || !tName.contains(" "))
            {
                Toast.makeText(this, "Por favor, insira o seu nome completo.", Toast.LENGTH_SHORT).show();
                eTName.requestFocus();
            }
            else if(tEmail.length() < 3 || !tEmail.contains(".") || !tEmail.contains("@"))
            {
                Toast.makeText(this, "Por favor, insira o seu e-mail.", Toast.LENGTH_SHORT).show();
                eTEmail.requestFocus();
            }
            else if(tPhone.length() < 8)
            {
                Toast.makeText(this, "Por favor, insira um telefone válido.", Toast.LENGTH_SHORT).show();
                eTPhone.requestFocus();
            }
            else if(tDetails.length() < 5 || !tDetails.contains(" "))
            {
                Toast.makeText(this, "Por favor, insira maiores detalhes.", Toast.LENGTH_SHORT).show();
                eTDetails.requestFocus();
            }
            else
            {
                uploadData(tName, tEmail, tPhone, tDetails);
            }
        }
    }
    public void uploadData(String name, String email, String phone, String details)
    {
        // The progress view is shown before the write and hidden in the completion callback,
        // whether the write succeeded or failed.
        final View pB = findViewById(R.id.cel_pb);
        pB.setVisibility(View.VISIBLE);
        FirebaseDatabase f = FirebaseDatabase.getInstance();
        DatabaseReference dbRef = f.getReference();
        java.util.Date date = new java.util.Date();
        // push() creates a child with a generated key before anything is written, so the same key
        // is both the record's path and a field inside the Request.
        DatabaseReference reference = dbRef.child("requests").push();
        String pushKey = reference.getKey();
        // A new request starts with its boolean flag false and the current time in epoch
        // milliseconds.
        Request request = new Request(name, email, phone, details, false, date.getTime(), pushKey);
        reference.setValue(request).addOnCompleteListener(new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(Task<Void> task)
            {
                pB.setVisibility(View.GONE);
                if(task.isSuccessful())
                {
                    AlertDialog.Builder aD = new AlertDialog.Builder(mContext);
                    aD.setMessage("Seu contato foi registrado com sucesso! Um engenheiro entrará em contato com você o mais rápido possível, através de e-mail ou telefone.");
                    aD.setTitle("Contato enviado");
                    aD.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            // Confirming the success dialog leaves this screen.
                            onBackPressed();
                        }
                    });
                    aD.show();
                }
                else
                {
                    Toast.makeText(mContext, "Falha ao enviar dados. Por favor, tente novamente mais tarde.", Toast.LENGTH_LONG).show();

                }
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow enabled in onCreate arrives as android.R.id.home and acts like back; other
        // items return false, so they are not consumed here.
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return false;
    }
}
