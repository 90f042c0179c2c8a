/*
 * Shows a fixed FAQ screen about the app's sizing methods and logs each opening to Firebase.
 * onCreate inflates the layout, enables the Up arrow, pushes an activity record under the
 * "activities" node and then fills the text view through setFAQ. Both the Up arrow and the system
 * back key end in onBackPressed, so either way of leaving gets the same slide animation.
 */
package solvelor.meureservatrio;

import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FAQActivity extends AppCompatActivity {

    /**
     * Database handle set once in onCreate, before the "activities" reference is taken from it.
     */
    FirebaseDatabase mFirebaseDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq_layout);
        // Turning on home-as-up makes the action bar arrow arrive as android.R.id.home, which
        // onOptionsItemSelected turns into a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        // The three screens here all write their events under this same "activities" child.
        DatabaseReference reference = mFirebaseDatabase.getReference().child("activities");

        // The pattern gives day-month-year, then 24-hour hour and minute with no seconds, in the
        // device's default time zone, so two openings in the same minute carry identical strings.
        String date = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date().getTime());
        String deviceId = new DeviceData(FAQActivity.this).getID();

        // The labels "open_module" and "contact_engineer" are what mark this event in the log,
        // together with the timestamp and the id from DeviceData.
        Report report = new Report("open_module", "contact_engineer", date, deviceId);
        // push() makes a child with a fresh unique key on every call, so each opening adds its own
        // record instead of overwriting an earlier one; the write runs in the background and its
        // outcome is not awaited.
        reference.push().setValue(report);

        // Must come after setContentView, because setFAQ looks up faq_text in the inflated layout.
        setFAQ();
    }

    /**
     * Reads the platform's Settings.Secure.ANDROID_ID through the content resolver, logs it under
     * the tag DEVICEID, then returns it.
     */
    public String getAndroidId(){
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("DEVICEID", id);
        return id;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow is handled here; returning false for any other item leaves it to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    public void setFAQ(){
        TextView tv = (TextView) findViewById(R.id.faq_text);
        // The text is written as HTML and Html.fromHtml turns tags such as <b>, <i>, <p> and <br/>
        // into styled spans, so questions show in bold and answers as separate paragraphs in a
        // single TextView.
        tv.setText(Html.fromHtml("<p><b>Quais os parâmetros adotados para os dimensionamentos realizados pelo Hydro?</b></p>" +
                "<p>Todos os dimensionamentos realizados pelo Hydro são feitos com base nas Normas ABNT, com exceção dos reservatórios, " +
                "onde são adotados métodos práticos.<br/>As seguintes normas são utilizadas como base de dimensionamento: </p>" +
                "<p>- NBR 7229/1993: Projeto, construção e operação de sistemas de tanques sépticos</p>" +
                "<p>- NBR 15527/2007: Água de chuva - Aproveitamento de coberturas em áreas urbanas para fins não potáveis - Requisitos</p>" +
                "<p>- NBR 8160/1999: Sistemas prediais de esgoto sanitário - Projeto e execução</p>" +

                "<p><b>Qual a diferença entre o tubo de queda e o ramal de esgoto?</b></p>" +
                "<p>Segundo a NBR 8160/1999, o tubo de queda é uma \"Tubulação vertical que recebe efluentes de subcoletores, ramais de esgoto e ramais de descarga\"." +
                "</p><p>Já o Ramal de Esgoto é a tubulação que recebe os efluentes provenientes dos ramais de descarga - as tubulações que recebem diretamente os efluentes dos aparelhos sanitários.<br/>" +
                "Dessa forma, ao dar descarga no vaso sanitário, por exemplo, os efluentes descem pelo ramal de descarga, passam peo ramal de esgoto e, caso a edificação se situe acima do térreo, chegam ao tubo de queda.</p>" +

                "<p>O <b>Hydro</b> separa o dimensionamento desses dois tipos de tubulações em duas seções diferentes, portanto deve-se tomar muito cuidado ao selecionar o tipo de tubulação a ser dimensionada.<p>"+

                "<p><b>Qual a diferença entre as cisternas para vazão regularizada e vazão irregularizada?</b></p>" +
                "<p>O <b>Hydro</b> realiza dois tipos de dimensionamentos de cisternas - um pelo método de Rippl e outro pelo método Alemão, ambos previstos pela NBR 15527/2007.<p>" +
                "O Método de Rippl (vazão regularizada) fornece o volume de reservatório necessário para que a edificação tenha uma vazão constante durante todo o ano*.</p>" +
                "<p>O Método Alemão (vazzão irregularizada) fornece o volume de reservatório necessário para que a edificação possa ter o maior aproveitamento da água de chuva, porém com vazão irregular.</p>" +

                "<p><b>Qual o método de cálculo utilizado para o dimensionamento de ramais de esgoto e tubos de queda?</b></p>" +
                "<p>Os dimensionamentos dessas peças são feitos pelo método de Unidades <i>Hunter</i> de Contrubuição (UHC), previso na NBR 8160/1999.</p>" +
                "<p>Caso a quantidade de aparelhos superem o valor máximo de UHCs do maior diâmetro previsto em Norma, o sistema deve ser subdividido em ramais de esgoto ou tubos de quedas separados.</p>" +

                "<p><b>Por que não consigo modificar as dimensões de largura e profundidade da fossa séptica?</b></p>" +
                "<p>Apesar dos parâmetros de largura, diâmetro (fossas circulares) e profundidade poderem ser alterados," +
                "a viabilidade da alteração é verificada pelo aplicativo tendo-se como base as alturas máximas e mínimas previstas da superfície do líquido" +
                "e a profundidade máxima da fossa.</p><p>Dessa forma, caso uma alteração venha a levar a fossa a ter valores conflitantes com a Norma, esses valores serão alterados automaticamente.</p>" +

                "<p><b>Posso dimensionar instalações de esgoto complexas com o Hydro?</b></p>" +
                "<p>O <b>Hydro</b> é capaz de dimensionar apenas seguimentos de tubulações. Dessa forma, se você tiver vários seguimentos de tubo," +
                "pode-se dividir as mesmas e levar em consideração os aparelhos que estiverem contribuindo para este trecho.</p><p>Por exemplo: Suponhamos um banheiro com 1 bacia sanitária, 1 pia de banheiro e 1 chuveiro." +
                "Naturalmente, teremos 3 ramais de descarga (um para cada aparelho sanitário). Suponhamos que esses três ramais de descarga se conectem agora a um ramal de esgoto.</p>" +
                "<p>Esse ramal de esgoto receberá, então, os efluentes dos três aparelhos. No Hydro, o dimensionamento desse sistema seria da seguinte forma:</p>" +
                "<p>1 - Dimensionar o ramal de descarga da bacia sanitária</p>" +
                "<p>2 - Dimensionar o ramal de descarga da pia do banheiro</p>" +
                "<p>3 - Dimensionar o ramal de descarga do chuveiro</p>" +
                "<p>4 - Dimensionar o ramal de esgoto levando-se em consideração os 3 aparelhos conectados a ele.</p>" +
                "<p>A mesma lógica pode ser aplicada em sistemas mais complexos.</p:"));
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, and overridePendingTransition must come right
        // after it so the slide-back animations replace the default exit animation.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out);
    }
}
