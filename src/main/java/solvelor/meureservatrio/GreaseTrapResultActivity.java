/*
 * Sizes a grease trap from values handed over by the previous screen, shows its dimensions, and
 * lets the user share a screenshot of the result or save the inputs as a project under a client.
 * On creation, loadSizingData reads the extras and passes them to loadUI and designBox. designBox
 * either takes fixed dimensions for general buildings or computes them in designSpecialBox, then
 * hands the array to updateUi. Sharing runs getPermissions, then getScreenshot, store and
 * shareImage in turn. Saving goes through saveIt, addClient and refreshClientList, which all read
 * and rewrite one serialized client map in the private "DATA/blueprints" file and share the
 * spinner_groups field that saveIt sets.
 */
package solvelor.meureservatrio;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import io.github.kexanie.library.MathView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GreaseTrapResultActivity extends AppCompatActivity {

    /**
     * Filled by loadSizingData from the intent extras and read again by saveIt when the project is
     * stored.
     */
    Integer number, population;
    /**
     * Keeps the flag as received: the override to false in designBox changes only that method's
     * parameter, so a saved project records the original value.
     */
    Boolean isGeneral;
    /**
     * Assigned only when saveIt builds its dialog; refreshClientList refills this spinner and
     * depends on saveIt having run first.
     */
    private Spinner spinner_groups;

    private HashMap<String,  ArrayList<Double> > WASTEWATER_CONTRIBUTION = new HashMap<>();
    private HashMap<String, Double> FOSSAS = new HashMap<>();
    private HashMap<String, ArrayList<Double>> FOSSAS_DIMENSIONS = new HashMap<>();
    private HashMap<String, String> TYPE_OF_DATA = new HashMap<>();
    private HashMap<String, ArrayList<Integer>> Ks = new HashMap<>();
    private static int YEARS_WITHOUT_CLEANING = 1;
    private double last_value_a = -1, last_value_d= -1;
    /**
     * Written by setDetailedReport as it builds the text and shown again by showReport each time
     * the report is expanded.
     */
    private String REPORT;
    private double[] original_values = new double[4];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.greasetrap_result_layout);

        //ANUNCIOS
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // The ad banner is loaded once per creation and does not affect the sizing.
        AdView adview = findViewById(R.id.adview_rec);
        AdRequest adRequest = new AdRequest.Builder().build();
        adview.loadAd(adRequest);

        //BOTAO MENU VOLTAR
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //DIMENSIONAMENTO
        loadSizingData();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reservoir_result, menu);
        // Returning true makes the inflated share and save actions appear in the action bar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow enabled in onCreate arrives here as android.R.id.home and behaves like the
        // back button.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        else if (item.getItemId() == R.id.rr_share){
            // Sharing needs storage access first; getPermissions either asks for it or goes
            // straight to the screenshot.
            getPermissions();
            return true;
        }
        else if (item.getItemId() == R.id.rr_save)
        {
            // Opens the save dialog; the project record is written only when its positive button
            // succeeds.
            saveIt();
            return true;
        }
        else
            return false;
    }

    public void loadSizingData()
    {
        //RECUPERAR DADOS DA ACTIVITY ANTERIOR
        Bundle extras = getIntent().getExtras();
        // Both counts fall back to -1 when the extra is absent, and designBox then sends a
        // population of -1 down the general path.
        number = extras.getInt("number", -1);
        population = extras.getInt("population", -1);
        // A missing flag is read as a general building.
        isGeneral = extras.getBoolean("isGeneral", true);

        //CHAMAR DIMENSIONAMENTO
        loadUI(number, population, isGeneral);
        // Argument order differs from loadUI: designBox takes number, isGeneral, population.
        designBox(number, isGeneral, population);
    }

    public void loadUI(Integer number, Integer population, Boolean isGeneral)
    {
        TextView type = findViewById(R.id.agrl_tv_type_residence);
        TextView pop = findViewById(R.id.agrl_tv_population);
        TextView label_qtd = findViewById(R.id.agrl_tv_label_qtd);

        // Both general branches show the same text, so the 12 threshold has no visible effect
        // here. The ""+ prefix selects the String overload of setText, because an int argument
        // would be read as a resource id.
        if (isGeneral && number > 12)
        {
            type.setText("Edificações em geral");
            pop.setText(""+number);
        }
        else if (isGeneral && number <= 12)
        {
            type.setText("Edificações em geral");
            pop.setText(""+number);
        }
        else
        {
            // For the non-general case the quantity label is changed to meals served, and
            // population is shown in place of number.
            label_qtd.setText("Quantidade de refeições servidas:");
            type.setText("Restaurante, hotel, quartel, escola ou cozinha industrial");
            pop.setText(""+population);
        }
    }

    /**
     * Rounds to one decimal place by scaling by 10, rounding half up and scaling back; 0.27
     * becomes 2.7, then 3, then 0.3.
     */
    public double arredToFive(double value)
    {
        double temp = Math.pow(10, 1);
        value *= temp;
        value = Math.round(value);
        return value/temp;
    }

    /**
     * Computes the volume from the population, then widens Lv in 0.1 steps until the height h is
     * no more than twice Lv. For population 50, V is 0.12, and Lv is tried at 0.1, 0.2 and 0.3
     * with ratios 20, 5 and about 2.22, stopping at Lv 0.4 with h 0.5. For positive V the ratio
     * V/(Lg·Lv²) shrinks as Lv grows, so the loop ends.
     */
    public double[] designSpecialBox(int population)
    {
        double V, Lv = 0.1;
        double Lg = 0.6, S = 0.4, h;

        // Dividing by 1000.0 keeps floating-point division; population 50 gives (20 + 100)/1000 =
        // 0.12.
        V = (20 + 2*population)/1000.0;

        // widen Lv in 0.1 steps until h is at most twice Lv
        while (true)
        {
            // The height follows from the fixed length Lg and the current Lv: 0.12 / (0.6 × 0.4) =
            // 0.5.
            h = V/(Lg * Lv);
            Log.d("BBB", h + "");
            if (h/Lv <= 2.0)
                break;

            Lv += 0.1;
        }

        // Returns seven entries in the order V, Lg, S, Lv, Lg+S, Lg−S, h. For population 50 that
        // is 0.12, 0.6, 0.4, 0.4, 1.0, 0.2, 0.5, and updateUi reads them by these positions.
        return new double[]{V, Lg, S, Lv, Lg + S, Lg - S, h};
    }

    /**
     * Chooses between the fixed table and designSpecialBox, then renders the result. The two paths
     * produce arrays of different length and layout, and the flag passed to updateUi tells it
     * which layout to read.
     */
    public void designBox(Integer number, Boolean isGeneral, int population)
    {
        double[] dimensions = new double[6];

        // A population above 12 always forces the computed design, even when the caller marked the
        // building as general.
        if (population > 12)
            isGeneral = false;

        if (isGeneral)
        {
            double Lg, S, V, DN;

            // Only 1 and 2 have their own rows; every other number, including the -1 fallback,
            // gets the largest box.
            switch(number)
            {
                case 1: Lg = 0.3; S = 0.2; V = 18; DN = 75; break;
                case 2: Lg = 0.4; S = 0.2; V = 31; DN = 75; break;
                default: Lg = 0.6; S = 0.35; V = 120; DN = 100; break;
            }

            dimensions[0] = Lg;
            dimensions[1] = S;
            dimensions[2] = V;
            dimensions[3] = DN;
            // The total length is Lg plus 0.2, so case 1 gives 0.5.
            dimensions[4] = Lg + 0.2;
            // The water depth h is fixed at 0.1 for every general box.
            dimensions[5] = 0.1;
        }
        else
        {
            // Replaces the six-slot array with the seven-slot one from designSpecialBox.
            dimensions = designSpecialBox(population);
        }

        updateUi(dimensions, isGeneral);
    }

    public void updateUi(double[] dimensions, boolean isGeneral)
    {
        ImageView gtrap_img = findViewById(R.id.agrl_img);

        TextView H = findViewById(R.id.agrl_tvi_H);
        TextView Ha = findViewById(R.id.agrl_tvi_Ha);
        TextView h = findViewById(R.id.agrl_tvi_h);
        TextView S = findViewById(R.id.agrl_tvi_S);
        TextView Lg = findViewById(R.id.agrl_tvi_Lg);
        TextView Lv = findViewById(R.id.agrl_tvi_Lv);
        TextView Lt = findViewById(R.id.agrl_tvi_Lt);

        // General layout: H adds 0.40 in fixed margins to h + S, so case 1 gives 0.1 + 0.2 + 0.4 =
        // 0.70.
        if (isGeneral)
        {
            //   Lg, S, V, DN, Lt, h
            H.setText("H = " + String.format(Locale.US, "%.2f",(dimensions[5] + dimensions[1] + 0.15  + 0.10 + 0.05 + 0.10)));
            Lg.setText("Lg = " + String.format(Locale.US, "%.2f", dimensions[0]));
            S.setText("S = " + String.format(Locale.US, "%.2f", dimensions[1]));
            // The Lv view is reused to show the outlet diameter, concatenated without formatting,
            // for example "75.0 mm".
            Lv.setText("DN Saída = " + dimensions[3] + " mm");
            Lt.setText("Lt = " + String.format(Locale.US, "%.2f", dimensions[4]));
            h.setText("h = " + String.format(Locale.US, "%.2f",(dimensions[5])));
            // Ha is S plus h, 0.30 for case 1.
            Ha.setText("Ha = " + String.format(Locale.US, "%.2f",(dimensions[1] + dimensions[5])));

        }
        else
        {
            // The computed design switches to a different drawing, and Lv is shown as a fixed 0.20
            // rather than the computed value.
            gtrap_img.setImageResource(R.drawable.img_cg);
            Lv.setText("Lv = 0.20");
            // With population 50, H shows Lg+S = 1.00, Ha shows Lg = 0.60, h shows Lg−S = 0.20 and
            // S shows V = 0.40 by position.
            H.setText("H = " + String.format(Locale.US, "%.2f",dimensions[4]));
            Ha.setText("Ha = " + String.format(Locale.US, "%.2f",dimensions[1]));
            h.setText("h = " + String.format(Locale.US, "%.2f",dimensions[5]));
            S.setText("S = " + String.format(Locale.US, "%.2f",dimensions[2]));
            // The Lg view shows computed Lv by h, 0.40x0.50 for population 50, and the line below
            // adds 0.2 to both sides, giving 0.60x0.70.
            Lg.setText("Lg = " + String.format(Locale.US, "%.2f",dimensions[3]) + "x" + String.format(Locale.US, "%.2f",dimensions[6]));
            Lt.setText("Lt = " + String.format(Locale.US, "%.2f",(dimensions[3] + 0.2)) + "x" + String.format(Locale.US, "%.2f",(dimensions[6] + 0.2)));
        }
    }

    /**
     * Builds the MathJax HTML explanation and keeps it in REPORT for showReport. V is received
     * rather than computed here, so the final equality shows whatever the caller passed. The same
     * MathJax line-break configuration is also applied in showReport.
     */
    public void setDetailedReport(String name, Double contribution, Double N, Double T, int K, Double Lf, String temperature, Long V)
    {
        MathView report = findViewById(R.id.arrl_report);
        report.config("MathJax.Hub.Config({\n" +
                "  CommonHTML: { linebreaks: { automatic: true } },\n" +
                "  \"HTML-CSS\": { linebreaks: { automatic: true } },\n" +
                "         SVG: { linebreaks: { automatic: true } }\n" +
                "});");

        // The assignment inside the call both stores the text and displays it. The doubled
        // backslashes produce the \( \) inline math delimiters that MathJax parses.
        report.setText(
                REPORT = "<p>Segundo a NBR 7229, para "+name+" tem-se uma contribuição de esgoto unitária \\(C = "+contribution+" l/dia\\). " +
                "</p><p>Para o mesmo tipo de edificação, a Norma especifica uma contribuição de Lodo Fresco \\(L_f = "+Lf+" l/dia \\).<p>" +
                "<p>O empreendimento em questão tem uma População ou quantidade de contribuições unitárias (\\(N = "+N+")\\).<p>" +
                "<p>A partir de tais informações  pode-se obter, a partir da Tabela 2 da Norma, o período de detenção dos despejos, sendo o mesmo igual a \\(T = "+T+" dia \\).</p>" +
                "<p>O local de instalação da fossa possui uma temperatura ambiente média "+temperature+". O intervalo entre limpezas da fossa é de 1 ano.</p>" +
                "<p>A partir dessas informações, pode-se obter, a partir da Tabela 3 da Norma, o valor da taxa de acumulação total de lodo(\\(K\\)), sendo a mesma igual a \\(K = "+K+"\\).</p>" +
                "<p>Com os valores obtidos acima, pode-se calcular o volume útil total (\\(V_{total}\\)) da fossa:</p>" +
                "<p>\\(V_{total} = 1000 + N(CT + KL_f) = 1000 + " +
                N + "("+contribution+"\\times"+T+" + "+K+"\\times"+Lf+") = "+V+"l \\)</p>"
        );
    }

    /**
     * Toggles the report panel. Collapsing it clears the text, and expanding it reloads REPORT and
     * then reveals it after a delay.
     */
    public void showReport(View view)
    {
        final MathView report = findViewById(R.id.arrl_report);

        Thread tButton = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
            }
        });

        report.config("MathJax.Hub.Config({\n" +
                "  CommonHTML: { linebreaks: { automatic: true } },\n" +
                "  \"HTML-CSS\": { linebreaks: { automatic: true } },\n" +
                "         SVG: { linebreaks: { automatic: true } }\n" +
                "});");

        final ImageView arrow = findViewById(R.id.arrl_arrow);
        final ScrollView scrollView = findViewById(R.id.arrl_scrollview);

        // The arrow icon tracks the state: down while collapsed, up while expanded.
        if (report.getVisibility() == View.VISIBLE)
        {
            arrow.setImageResource(android.R.drawable.arrow_down_float);
            report.setVisibility(View.GONE);
            // Emptying the view on collapse makes each expansion render REPORT again from scratch.
            report.setText("");
        }
        else
        {
            //ativar progressbar
            final View pb = findViewById(R.id.pb);
            pb.setVisibility(View.VISIBLE);
            report.setText(REPORT);
            // INVISIBLE rather than GONE keeps the view laid out, so its content can render while
            // the progress indicator covers the wait.
            report.setVisibility(View.INVISIBLE);

            // After 2000 ms the indicator is hidden and the rendered report is shown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pb.setVisibility(View.GONE);
                    report.setVisibility(View.VISIBLE);
                }
            }, 2000);

            arrow.setImageResource(android.R.drawable.arrow_up_float);

            // The 200 ms delay lets the panel take space before the scroll view jumps to the
            // bottom, where the report sits.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 200);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode){
            // Code 2 is the request code used in getPermissions; other codes are ignored.
            case 2:
                // Only the first result is checked, which matches the single permission requested
                // there.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    getScreenshot();
                else
                {
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setTitle("Compartilhamento indisponível");
                    adb.setMessage("Para utilizar a função de compartilhamento, conceda as permissões de acesso ao aplicativo.");
                    adb.setPositiveButton("OK", null);
                    adb.show();
                }
        }
    }

    /**
     * Captures the result layout into a bitmap and saves it for sharing while a progress dialog is
     * shown. Tapping share again before it finishes starts another capture.
     */
    public void getScreenshot()
    {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Processando informações. Por favor, aguarde...");
        pd.setIndeterminate(true);
        pd.show();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final ScrollView scrollView = findViewById(R.id.arrl_scrollview);
                final View contentLayout = findViewById(R.id.arrl_ll);

                // postDelayed runs this block on the main thread after 100 ms, so the view
                // operations below happen on the UI thread.
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The content is brought back toward the top so the capture starts from
                        // the beginning of the layout.
                        scrollView.fullScroll(View.FOCUS_UP);

                        // The bitmap takes the full size of the inner content layout, not only the
                        // visible part of the scroll view.
                        final Bitmap bitmap = Bitmap.createBitmap(contentLayout.getWidth(), contentLayout.getHeight(), Bitmap.Config.ARGB_8888);
                        final Canvas canvas = new Canvas(bitmap);
                        final Drawable bgDrawable = scrollView.getBackground();

                        // This block already runs on the UI thread, so runOnUiThread executes the
                        // drawing immediately, and the bitmap is complete before store is called.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Without a background drawable the canvas is filled white, so the
                                // PNG has no transparent areas behind the content.
                                if (bgDrawable!=null)
                                    bgDrawable.draw(canvas);
                                else
                                    canvas.drawColor(Color.WHITE);
                                scrollView.draw(canvas);
                            }
                        });

                        // The current time in milliseconds names the file, so each capture gets
                        // its own file name.
                        store(bitmap, new Date().getTime()+".png");

                        // The dialog is dismissed whether store succeeded or only showed its
                        // failure toast.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pd.dismiss();
                            }
                        });
                    }
                }, 100);
            }
        });
        t.start();
    }

    /**
     * The folder is created on demand. Any failure while writing is printed to the log and shown
     * in a toast, and no share is offered in that case.
     */
    public void store(Bitmap bm, String fileName)
    {
        // Files go to a Screenshots folder at the root of external storage, which is why the
        // storage permission is needed first.
        final String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Screenshots";
        File dir = new File(dirPath);
        if(!dir.exists())
            dir.mkdirs();
        File file = new File(dirPath, fileName);
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            // Sharing starts only after the stream is flushed and closed, so the receiving app
            // reads a complete file.
            shareImage(file);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Falha ao compartilhar imagem. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareImage(File file)
    {
        // The file is passed to other apps as a file-scheme URI in EXTRA_STREAM, with empty
        // subject and text extras.
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            // The chooser lets the user pick the target app; if none can handle it, a toast is
            // shown instead.
            startActivity(Intent.createChooser(intent, "Dimensionamento"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Nenhum aplicativo disponível.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request code 2 links this request to the case in onRequestPermissionsResult, which continues
     * to getScreenshot once the permission is granted.
     */
    public void getPermissions()
    {
        // A permission is requested when read or write is missing. Only when both are granted is
        // the screenshot taken directly.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
        else
            getScreenshot();
    }

    /**
     * Adds an empty group under the typed title to the stored map, then switches the dialog from
     * the add form back to the main form. The refreshed spinner list is left unsorted, with its
     * prompt at position 0.
     */
    public void addGroup(final View view, final AlertDialog dialog)
    {
        final View main_container = view.findViewById(R.id.dsr_container);
        final View adding_container = view.findViewById(R.id.dsr_ll_add);
        final Spinner spinner = view.findViewById(R.id.dsr_spinner_group);

        // The ""+ prefix turns the Editable into a String, so an empty field compares equal to "".
        String title = "" + ((EditText)view.findViewById(R.id.dsr_group_title)).getText();

        if (title.equals(""))
        {
            Toast.makeText(this, "Por favor, insira um título para o grupo.", Toast.LENGTH_SHORT).show();
            return;
        }

        try
        {
            // The same private file holds every client or group, each mapped to its own map of
            // entries.
            File blueprints_file = new File(this.getDir("DATA", Context.MODE_PRIVATE), "blueprints");
            Map<String, Map<String, ArrayList<String> > > user_data_master;

            // With no file yet, an empty map is used, so the first add creates the file.
            if (blueprints_file.exists())
            {
                FileInputStream fis = new FileInputStream(blueprints_file);
                ObjectInputStream ois = new ObjectInputStream(fis);
                user_data_master = (Map<String, Map<String, ArrayList<String> > >) ois.readObject();
                ois.close();
                fis.close();
            }
            else
            {
                user_data_master = new HashMap<>();
            }

            // Titles are map keys, so a duplicate would overwrite an existing entry; it is
            // rejected instead, leaving the dialog open.
            if(user_data_master.containsKey(title))
            {
                Toast.makeText(this, "Já existe um grupo com esse nome. Por favor, insira um título diferente.", Toast.LENGTH_LONG).show();
                return;
            }
            else
                user_data_master.put(title, new HashMap<String, ArrayList<String> >());

            // The whole map is written to a .tmp file first and then renamed over the original, so
            // an interrupted write does not corrupt the stored data.
            try (FileOutputStream fos = new FileOutputStream(blueprints_file + ".tmp");
                 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                oos.writeObject(user_data_master);
            }
            // A failed rename is turned into an exception, so the failure toast is shown instead
            // of the success message.
            if (!new File(blueprints_file + ".tmp").renameTo(blueprints_file)) {
                throw new IOException("blueprints not replaced");
            }

            Toast.makeText(this, "Grupo adicionado com sucesso!", Toast.LENGTH_SHORT).show();

            adding_container.setVisibility(View.GONE);
            main_container.setVisibility(View.VISIBLE);

            ArrayList<String> groups = new ArrayList<String> (user_data_master.keySet());
            // The prompt at index 0 is what the position-0 check in saveIt treats as no selection.
            groups.add(0, "Selecione um grupo");
            ArrayAdapter groupsAdapter = new ArrayAdapter(this, R.layout.spinner_sp_building_type, groups);
            spinner.setAdapter(groupsAdapter);

            // Restores the title and buttons that the add form had changed.
            dialog.setTitle("Salvar projeto");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Toast.makeText(GreaseTrapResultActivity.this, "Falha ao cadastrar cliente.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the save dialog with a client spinner and a project title. It also wires the
     * add-client button, which replaces this dialog with addClient's and brings it back
     * afterwards.
     */
    public void saveIt()
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_save_result, null);
        adb.setView(dialogView);
        adb.setTitle("Salvar projeto");
        // Null listeners here are replaced after show with listeners that close the dialog
        // themselves, so a validation error keeps it open.
        adb.setPositiveButton("Salvar", null);
        adb.setNegativeButton("Cancelar", null);
        final EditText et_title = dialogView.findViewById(R.id.dsr_title);

        final AlertDialog dialog = adb.create();
        // getButton only returns the buttons once the dialog has been shown, so show must come
        // before the listeners below are set.
        dialog.show();

        final View main_container = dialogView.findViewById(R.id.dsr_container);
        final View adding_container = dialogView.findViewById(R.id.dsr_ll_add);

        dialogView.findViewById(R.id.dsr_btm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is dismissed here and then re-shown by addClient, which receives it
                // for that purpose.
                addClient(dialog);
            }
        });

        // A read failure is only logged, leaving an empty map, so the spinner then offers only the
        // prompt.
        File blueprints_file = new File(this.getDir("DATA", Context.MODE_PRIVATE), "blueprints");
        Map<String, Map<String, ArrayList<String> > > user_data_master = new HashMap<>();
        try
        {
            if (blueprints_file.exists())
            {
                FileInputStream fis = new FileInputStream(blueprints_file);
                ObjectInputStream ois = new ObjectInputStream(fis);
                user_data_master = (Map<String, Map<String, ArrayList<String> > >) ois.readObject();
                ois.close();
                fis.close();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        spinner_groups = dialogView.findViewById(R.id.dsr_spinner_group);

        ArrayList<String> groups = new ArrayList<String> (user_data_master.keySet());
        // Names are sorted before the prompt is inserted, so the prompt stays at position 0.
        Collections.sort(groups);
        groups.add(0, "Selecione um cliente");
        ArrayAdapter spinnerArrayAdapter =  new ArrayAdapter<String>(this, R.layout.spinner_sp_building_type, groups);
        spinner_groups.setAdapter(spinnerArrayAdapter);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try
                {
                    // The file is read again on click, so clients added since the dialog opened
                    // are included and not overwritten.
                    File blueprints_file = new File(GreaseTrapResultActivity.this.getDir("DATA", Context.MODE_PRIVATE), "blueprints");
                    Map<String, Map<String, ArrayList<String>>> user_data_master;

                    if (blueprints_file.exists())
                    {
                        FileInputStream fis = new FileInputStream(blueprints_file);
                        ObjectInputStream ois = new ObjectInputStream(fis);
                        user_data_master = (Map<String, Map<String, ArrayList<String>>>) ois.readObject();
                        ois.close();
                        fis.close();
                    }
                    else
                    {
                        user_data_master = new HashMap<>();
                    }

                    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy, HH:mm");
                    // The save time in milliseconds is the project key, so saves within one group
                    // do not collide unless made in the same millisecond.
                    String project_key = "" + new Date().getTime();
                    String title = et_title.getText().toString();

                    if (title.equals(""))
                    {
                        Toast.makeText(GreaseTrapResultActivity.this, "Por favor, insira um título do projeto.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Record layout: title, the fixed "cxg" tag, formatted save time, then number,
                    // population and isGeneral as strings, in the fields' current state.
                    ArrayList<String> result = new ArrayList<>(Arrays.asList(
                            new String[]{
                                    title,
                                    "cxg",
                                    df.format(new Date().getTime()),
                                    String.valueOf(number),
                                    String.valueOf(population),
                                    String.valueOf(isGeneral)
                            }
                    ));

                    // Position 0 is the prompt entry, so it means no client was chosen.
                    if (spinner_groups.getSelectedItemPosition() == 0)
                    {
                        Toast.makeText(GreaseTrapResultActivity.this, "Por favor, selecione um grupo.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //selecao do grupo
                    String selected_group = "" + spinner_groups.getSelectedItem();

                    Map<String, ArrayList<String>> group;

                    // Adds to the existing entry map so that earlier projects and the "$info"
                    // record stay in place.
                    if(user_data_master.containsKey(selected_group))
                        group = user_data_master.get(selected_group);
                    else
                        group = new HashMap<>();

                    group.put(project_key, result);
                    user_data_master.put(selected_group, group);

                    // Uses the same temp-file-and-rename write as the other save paths.
                    try (FileOutputStream fos = new FileOutputStream(blueprints_file + ".tmp");
                         ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                        oos.writeObject(user_data_master);
                    }
                    if (!new File(blueprints_file + ".tmp").renameTo(blueprints_file)) {
                        throw new IOException("blueprints not replaced");
                    }

                    // Gives a 300 ms vibration on success, using VibrationEffect from API 26 (O)
                    // and the older call below that.
                    Vibrator vibrator = (Vibrator) GreaseTrapResultActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator.hasVibrator()) {
                        // Vibrate for 300 milliseconds
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                        else
                            vibrator.vibrate(300);
                    }

                    Toast.makeText(GreaseTrapResultActivity.this, "Projeto salvo com sucesso!", Toast.LENGTH_SHORT).show();

                    // Dismissed only on success; on failure the toast appears and the dialog stays
                    // open.
                    dialog.dismiss();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    Toast.makeText(GreaseTrapResultActivity.this, "Falha ao salvar projeto. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog from the main form, but from the add form it only
                // switches back to the main form.
                if(main_container.getVisibility() == View.VISIBLE)
                    dialog.dismiss();
                else
                {
                    adding_container.setVisibility(View.GONE);
                    main_container.setVisibility(View.VISIBLE);

                    dialog.setTitle("Salvar projeto");
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Shows a form for a new client and stores it as a new top-level key. Whether it is confirmed,
     * cancelled or fails, main_dialog is shown again. It updates spinner_groups, so it relies on
     * saveIt having assigned that field.
     */
    public void addClient(final AlertDialog main_dialog)
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);

        final View v = this.getLayoutInflater().inflate(R.layout.dialog_add_group, null);
        // As in saveIt, the null listener is replaced after show so that validation errors keep
        // the form open.
        adb.setPositiveButton("Criar", null);
        adb.setNegativeButton("Cancelar", null);
        adb.setTitle("Novo cliente");
        adb.setView(v);

        final AlertDialog dialog = adb.create();
        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                EditText eet_name = v.findViewById(R.id.dag_group_title);
                EditText eet_phone = v.findViewById(R.id.dag_group_tel);
                DatePicker date_picker = v.findViewById(R.id.dag_group_date);

                String title = eet_name.getText().toString();
                String phone = eet_phone.getText().toString();

                Calendar calendar = Calendar.getInstance();
                // DatePicker months are zero-based like Calendar's, so they pass straight through;
                // the time of day stays at the current time from getInstance.
                calendar.set(date_picker.getYear(), date_picker.getMonth(), date_picker.getDayOfMonth());
                Date date = calendar.getTime();

                if (title.equals(""))
                {
                    Toast.makeText(GreaseTrapResultActivity.this, "Por favor, insira o nome do cliente.", Toast.LENGTH_SHORT).show();
                    return;
                }

                try
                {
                    File blueprints_file = new File(GreaseTrapResultActivity.this.getDir("DATA", Context.MODE_PRIVATE), "blueprints");
                    Map<String, Map<String, ArrayList<String> > > user_data_master;

                    if (blueprints_file.exists())
                    {
                        FileInputStream fis = new FileInputStream(blueprints_file);
                        ObjectInputStream ois = new ObjectInputStream(fis);
                        user_data_master = (Map<String, Map<String, ArrayList<String> > >) ois.readObject();
                        ois.close();
                        fis.close();
                    }
                    else
                    {
                        user_data_master = new HashMap<>();
                    }

                    // An existing name is rejected and the form stays open, so an existing
                    // client's projects are never replaced.
                    if(user_data_master.containsKey(title))
                    {
                        Toast.makeText(GreaseTrapResultActivity.this, "Já existe um cliente com este nome. Por favor, insira um nome diferente.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The new client's map starts with only its "$info" entry; saveIt adds
                    // projects beside it under time-based keys.
                    Map<String, ArrayList<String>> data = new HashMap<>();
                    ArrayList<String> client_info = new ArrayList<String>();

                    //phone and date
                    client_info.add(phone);
                    // The chosen date is stored as milliseconds since the epoch in text form,
                    // after the phone number.
                    client_info.add(date.getTime()+"");

                    data.put("$info", client_info);

                    user_data_master.put(title, data);

                    try (FileOutputStream fos = new FileOutputStream(blueprints_file + ".tmp");
                         ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                        oos.writeObject(user_data_master);
                    }
                    // The rename check turns a failed replace into the catch branch.
                    if (!new File(blueprints_file + ".tmp").renameTo(blueprints_file)) {
                        throw new IOException("blueprints not replaced");
                    }

                    Vibrator vibrator = (Vibrator) GreaseTrapResultActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator.hasVibrator()) {
                        // Vibrate for 300 milliseconds
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                        else
                            vibrator.vibrate(300);
                    }

                    Toast.makeText(GreaseTrapResultActivity.this, "Cliente adicionado com sucesso!", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();

                    // Refills the spinner before the save dialog returns, so the new client can be
                    // selected at once.
                    refreshClientList();
                    main_dialog.show();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();

                    Toast.makeText(GreaseTrapResultActivity.this, "Falha ao cadastrar cliente.", Toast.LENGTH_SHORT).show();
                    // On failure the form closes and the save dialog returns, leaving the stored
                    // file as it was.
                    dialog.dismiss();
                    main_dialog.show();
                }
            }
        });

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling returns to the save dialog without writing anything.
                dialog.dismiss();
                main_dialog.show();
            }
        });
    }

    /**
     * Rebuilds the client spinner from the stored file in the same order as saveIt: sorted names
     * with the prompt at position 0. A read failure leaves only the prompt.
     */
    public void refreshClientList()
    {
        File blueprints_file = new File(this.getDir("DATA", Context.MODE_PRIVATE), "blueprints");
        Map<String, Map<String, ArrayList<String> > > user_data_master = new HashMap<>();
        try
        {
            if (blueprints_file.exists())
            {
                FileInputStream fis = new FileInputStream(blueprints_file);
                ObjectInputStream ois = new ObjectInputStream(fis);
                user_data_master = (Map<String, Map<String, ArrayList<String> > >) ois.readObject();
                ois.close();
                fis.close();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        ArrayList<String> groups = new ArrayList<String> (user_data_master.keySet());
        Collections.sort(groups);
        groups.add(0, "Selecione um cliente");
        ArrayAdapter spinnerArrayAdapter =  new ArrayAdapter<String>(this, R.layout.spinner_sp_building_type, groups);
        // Writes into the spinner that saveIt assigned, so this is only valid while that dialog's
        // view exists.
        spinner_groups.setAdapter(spinnerArrayAdapter);
    }
}
