/*
 * Edits one stored setting, an interval in months from 1 to 60, kept as a map with the single key
 * "interval" in the private SETTINGS/FOSSA object file. onCreate runs loadData, which fills the
 * field and also sets the file field that setData later writes to, so setData depends on that call
 * order. restoreDefault only resets the field, and nothing is saved until setData succeeds.
 */
package solvelor.meureservatrio;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class SettingFosActivity extends AppCompatActivity
{
    /**
     * Set by loadData; setData writes to this path and to a ".tmp" file beside it.
     */
    File file;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_fos);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadData();
    }

    /**
     * The up arrow acts as back; returning false leaves other items unhandled.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if(id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return false;
    }

    public void loadData()
    {
        // Resgatndo objetos
        EditText interval = findViewById(R.id.setres_interval);

        file = new File(getDir("SETTINGS",Context.MODE_PRIVATE),"FOSSA");

        // Definindo dados padronizados
        if(!file.exists())
        {
            interval.setText("12");
            return;
        }

        Integer val1;
        // Try-with-resources closes both streams. Any read or cast error falls back to 12.
        try(FileInputStream fileInputStream = new FileInputStream(file);
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream))
        {
            Map<String,Integer> object = (HashMap)objectInputStream.readObject();

            val1 = object.get("interval");
        } catch (Exception e)
        {
            e.printStackTrace();
            val1 = 12;
        }

        interval.setText(val1+"");
    }

    /**
     * Accepts whole numbers from 1 to 60. For example, "75" shows a toast, puts 60 in the field
     * and returns without saving, so a second tap saves 60. "0" or "-2" is refused. "abc", "" or
     * "7.5" fails Integer.valueOf and is refused.
     */
    public void setData(View view)
    {
        EditText interval = findViewById(R.id.setres_interval);

        String val1 = interval.getText()+"";
        Integer val1_int;

        // Obtendo dados inseridos
        try
        {
            val1_int = Integer.valueOf(val1);

            if(val1_int > 60)
            {
                Toast.makeText(this, "Por favor, insira um intervalo máximo de 60 meses.", Toast.LENGTH_SHORT).show();
                interval.setText("60");
                return;
            }
            if(val1_int <= 0)
            {
                Toast.makeText(this, "Por favor, insira um intervalo válido.", Toast.LENGTH_SHORT).show();
                return;
            }

        } catch (Exception e)
        {
            e.printStackTrace();

            Toast.makeText(this, "Por favor, insira um intervalo válido.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Gravando dados alterados
        try
        {
            // The whole file is replaced by a new map that holds only "interval". It is written
            // to a side file first, so a failed write keeps the stored settings.
            try (FileOutputStream fileOutputStream = new FileOutputStream(file + ".tmp");
                 ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
                HashMap<String,Integer> object = new HashMap<>();
                object.put("interval", val1_int);

                objectOutputStream.writeObject(object);
            }
            if (!new File(file + ".tmp").renameTo(file)) {
                throw new IOException("settings not replaced");
            }

            // Fetched on each save; a device without a vibrator skips the buzz but still gets the
            // toast.
            Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            if(vibrator.hasVibrator())
            {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
                {
                    VibrationEffect vibe = VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE);
                    vibrator.vibrate(vibe);
                }
                else { vibrator.vibrate(300); }
            }
            Toast.makeText(this, "Alterações realizadas com sucesso.", Toast.LENGTH_SHORT).show();
            // The screen closes only after a successful write. A failed write is reported and the
            // screen stays open.
            onBackPressed();

        } catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, "Falha ao salvar alterações. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only refills the field with 12. The stored value changes only when setData then succeeds.
     */
    public void restoreDefault(View view)
    {
        EditText interval = findViewById(R.id.setres_interval);
        interval.setText("12");
    }
}
