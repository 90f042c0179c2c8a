/*
 * Edits three stored reservoir settings kept as a Double map in the private SETTINGS/RESERVOIRS
 * object file: "percentage", "all_height" and "days". The percentage is stored as a fraction and
 * shown as a percent, so loadData multiplies by 100 and setData divides by 100. onCreate runs
 * loadData, which also sets the file field that setData writes to, so setData depends on that
 * order. restoreDefault only refills the fields.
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

public class SettingResActivity extends AppCompatActivity
{
    /**
     * Set by loadData; setData writes to this path and to a ".tmp" file beside it.
     */
    File file;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_res);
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
        EditText porcentagem = findViewById(R.id.setres_porcentagem);
        EditText bomb = findViewById(R.id.setres_bomb);
        EditText days = findViewById(R.id.setres_days);

        file = new File(getDir("SETTINGS",Context.MODE_PRIVATE),"RESERVOIRS");

        // No file means nothing was ever saved, so the defaults are shown and nothing is written.
        if(!file.exists())
        {
            Double val1 = 0.6;//60% De Reserva
            Double val2 = 6.0;//6 metros de altura até a bomba
            Double val3 = 2.0;//2 Dias de autonomia

            // 100 * 0.6 gives 60.0, so the field reads "60.0", the same text restoreDefault uses.
            porcentagem.setText(""+100 * val1);
            bomb.setText(""+val2);
            days.setText(""+val3);

            return;
        }

        Double val1;
        Double val2;
        Double val3;
        try(FileInputStream fileInputStream = new FileInputStream(file);
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream))
        {
            // Obtendo objeto HashMap
            Map<String,Double> object = (HashMap)objectInputStream.readObject();

            // Definindo dados de porcentagem
            val1 = 100 * object.get("percentage");
            val2 = object.get("all_height");
            val3 = object.get("days");
            if(val3 == null) val3 = 2.0;//Arquivos gravados sem os dias de autonomia usam o padrão
        } catch (Exception e)
        {
            e.printStackTrace();
            val1 = 60.0;
            val2 = 6.0;
            val3 = 2.0;
        }

        porcentagem.setText(""+val1);
        bomb.setText(""+val2);
        days.setText(""+val3);
    }

    /**
     * Only parse failures are refused; any text Double.valueOf accepts is saved with no range
     * check. For example, entering "75", "6.5" and "3" stores 0.75, 6.5 and 3.0, which the screen
     * later shows as 75.0, 6.5 and 3.0.
     */
    public void setData(View view)
    {
        EditText porcentagem = findViewById(R.id.setres_porcentagem);
        EditText bomb = findViewById(R.id.setres_bomb);
        EditText days = findViewById(R.id.setres_days);

        String val1 = porcentagem.getText()+"";
        String val2 = bomb.getText()+"";
        String val3 = days.getText()+"";

        Double val1_double;
        Double val2_double;
        Double val3_double;

        // Obtendo dados inseridos
        try
        {
            val1_double = Double.valueOf(val1)/100;
            val2_double = Double.valueOf(val2);
            val3_double = Double.valueOf(val3);
        } catch (Exception e)
        {
            e.printStackTrace();

            Toast.makeText(this, "Por favor, insira valores válidos.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Gravando dados alterados
        try
        {
            // The whole map is rewritten, which also adds "days" to files saved without it. It
            // is written to a side file first, so a failed write keeps the stored settings.
            try (FileOutputStream fileOutputStream = new FileOutputStream(file + ".tmp");
                 ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
                HashMap<String,Double> object = new HashMap<>();
                object.put("all_height", val2_double);
                object.put("percentage", val1_double);
                object.put("days", val3_double);

                objectOutputStream.writeObject(object);
            }
            if (!new File(file + ".tmp").renameTo(file)) {
                throw new IOException("settings not replaced");
            }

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
            // The screen closes only after a successful write; a failed write is reported and the
            // screen stays open.
            onBackPressed();

        } catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, "Falha ao salvar alterações. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The texts match the loadData defaults. Nothing is stored until setData succeeds.
     */
    public void restoreDefault(View view)
    {
        EditText porcentagem = findViewById(R.id.setres_porcentagem);
        EditText bomb = findViewById(R.id.setres_bomb);
        EditText days = findViewById(R.id.setres_days);

        porcentagem.setText("60.0");
        bomb.setText("6.0");
        days.setText("2.0");
    }
}
