/*
 * Backs a list of one group's saved projects and handles deleting and opening them. The
 * constructor starts loading an interstitial ad and copies the project keys, minus "$info", into
 * projects_keys, whose order sets the row positions. getView binds each project's field list
 * (title at index 0, type code at 1, date at 2) and attaches two listeners per row. Delete rereads
 * the whole blueprints file from the private DATA directory, removes the key under GROUP, writes
 * the file back, and only then drops the key from data and projects_keys. Open packs type-specific
 * fields into a Bundle and passes the intent to showAd.
 */
package solvelor.meureservatrio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the projects of one group. Each entry of data maps a project key to its field list, except
 * "$info", which holds the client's phone and date and is left out of the list in the constructor.
 */
public class ProjectsAdapter extends BaseAdapter
{
    Context mContext;
    /**
     * Holds the same map the caller passed in, not a copy, so a successful delete also removes the
     * key from the caller's map.
     */
    Map<String, ArrayList<String>> data;
    ArrayList<String> info;
    /**
     * A row's position is its index here, so getCount, getItem and both row listeners all resolve
     * positions through this list rather than through data.
     */
    ArrayList<String> projects_keys;
    /**
     * Fetched once in the constructor and used for a 300 ms buzz after a successful delete.
     */
    Vibrator vibrator;
    /**
     * Key of this adapter's group inside the blueprints file; delete writes the edited group back
     * under it.
     */
    String GROUP;
    /**
     * Loading starts in the constructor, and showAd only checks isLoaded, so a row tap never waits
     * for an ad.
     */
    InterstitialAd mInterstitialAd;

    /**
     * Ad loading starts first so an ad may be ready by the first tap. Keys are copied out of
     * keySet before "$info" is removed, because removing it from the keySet view itself would also
     * delete the entry from data.
     */
    public ProjectsAdapter(Context context, Map<String, ArrayList<String>> data, String GROUP)
    {
        mContext = context;
        // Realiza obtenção dos anúncios com base no ID do aplicativo.
        MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
        // Cria o interstitial
        mInterstitialAd = new InterstitialAd(mContext);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());//Faz Download do anúncio do servidor

        // Separando a entrada de configurações ($info) dos projetos
        Log.d("datadsx",data+"");
        // The map passed in must contain "$info", or data.get returns null and the ArrayList copy
        // throws.
        info = new ArrayList<>(data.get("$info"));
        Log.d("datadsx",data.isEmpty()+"");
        projects_keys = new ArrayList<>(data.keySet());
        projects_keys.remove("$info");
        this.data = data;
        vibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
        this.GROUP = GROUP;
    }

    /**
     * Counts projects only, since "$info" is not in projects_keys; a map holding just "$info"
     * gives 0 rows.
     */
    @Override
    public int getCount()
    {
        return projects_keys.size();
    }

    /**
     * Returns the project's key string, not its field list.
     */
    @Override
    public Object getItem(int i)
    {
        return projects_keys.get(i);
    }

    /**
     * The position doubles as the ID, so a row's ID shifts when an earlier row is deleted.
     */
    @Override
    public long getItemId(int i)
    {
        return i;
    }

    /**
     * Caches a row's child views and is stored as the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    public static class itemsHolder
    {
        public ImageView type;
        public TextView title;
        public TextView date;
        public TextView building;
        public ImageButton button;
        public View container;
    }

    /**
     * Binds row i. A recycled view reuses its tagged holder, and a fresh one is inflated and
     * tagged. Both listeners are reattached on every call, so each captures the projectData, type
     * and position of the row as it is now bound.
     */
    @Override
    public View getView (final int i, View view, ViewGroup viewGroup)
    {
        // Obtendo o holder do view
        itemsHolder holder = new itemsHolder();

        if(view == null)
        {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listview_projects, null);

            holder.type = view.findViewById(R.id.lvp_type);
            holder.title = view.findViewById(R.id.lvp_title);
            holder.date = view.findViewById(R.id.lvp_date);
            holder.container = view.findViewById(R.id.lvp_container);

            holder.button = view.findViewById(R.id.lvp_delete);
            // The tint is set only when the view is inflated; recycled views keep it.
            holder.button.setColorFilter(Color.parseColor("#CBCBCB"));

            view.setTag(holder);
        }
        else { holder = (itemsHolder)view.getTag(); }

        // Resgatando o objeto do item selecionado
        final ArrayList<String> projectData = data.get(projects_keys.get(i));

        // Obtendo o tipo do projeto
        final String type = projectData.get(1);
        // Maps the type code to an icon tint; for example "cis" gets colorCis. Any code not listed
        // here, "tes" included, falls through to colorRe.
        Integer color = type.equals("res") ? mContext.getResources().getColor(R.color.colorRes)
                : type.equals("fos") ? mContext.getResources().getColor(R.color.colorFos)
                : type.equals("cxg") ? mContext.getResources().getColor(R.color.colorCxg)
                : type.equals("cis") ? mContext.getResources().getColor(R.color.colorCis)
                : type.equals("dc") ? mContext.getResources().getColor(R.color.colorDc)
                : type.equals("cal") ? mContext.getResources().getColor(R.color.colorCa)
                : type.equals("cdw") ? mContext.getResources().getColor(R.color.colorWater)
                : mContext.getResources().getColor(R.color.colorRe);
        holder.type.setColorFilter(color);

        // Definindo o título do projeto
        holder.title.setText(projectData.get(0));

        // Definindo a data do projeto
        holder.date.setText(projectData.get(2));

        //Configurando o botão de exclusão de projetos
        holder.button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the positive button deletes; "Cancelar" has no listener and just closes the
                // dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("Tem certeza que deseja excluir o projeto \"" + projectData.get(0) + "\"?");
                builder.setTitle("Excluir projeto");

                builder.setPositiveButton("Excluir", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int j)
                    {
                        // Deletando projeto
                        File path = mContext.getDir("DATA", Context.MODE_PRIVATE);
                        // All groups share this single file, so deleting one project means reading
                        // and rewriting every group.
                        File file = new File(path,"blueprints");
                        Map<String, Map<String, ArrayList<String>>> all_groups;
                        Map<String, ArrayList<String>> group_data;

                        // Obtendo o objeto e deletando o projeto
                        try
                        {
                            // The file holds a map from group name to that group's project map. A
                            // missing file, a bad stream or a failed HashMap cast lands in the
                            // catch, which shows a toast and returns before anything has changed.
                            FileInputStream fileInputStream = new FileInputStream(file);
                            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                            all_groups = (Map)objectInputStream.readObject();
                            group_data = (HashMap)all_groups.get(GROUP);
                            objectInputStream.close();
                            fileInputStream.close();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            Toast.makeText(mContext,"Falha ao excluir projeto. Por favor, tente novamente mais tarde.",Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The key is removed from the copy just read from disk, not from data.
                        // data is changed only after the write succeeds, so a failed write leaves
                        // the list matching the file.
                        group_data.remove(projects_keys.get(i));
                        all_groups.put(GROUP,group_data);

                        // Gravando alterações. The updated map goes to a side file that replaces
                        // the old one only once fully written and closed, so a failed write leaves
                        // the stored projects.
                        try
                        {
                            try (FileOutputStream fileOutputStream = new FileOutputStream(file + ".tmp");
                                 ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
                                objectOutputStream.writeObject(all_groups);
                            }
                            if (!new File(file + ".tmp").renameTo(file)) {
                                throw new IOException("blueprints not replaced");
                            }

                            // API 26 and later take a VibrationEffect, while older versions use
                            // vibrate(long); both buzz for 300 ms.
                            if(vibrator.hasVibrator())
                            {
                                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
                                {
                                    VibrationEffect vibe = VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE);
                                    vibrator.vibrate(vibe);
                                }
                                else { vibrator.vibrate(300); }
                            }

                            // The key is read before projects_keys.remove(i) shifts later entries
                            // down. Swapping these two lines would remove the next project's key
                            // from data. notifyDataSetChanged then redraws the list with the
                            // positions renumbered.
                            data.remove(projects_keys.get(i));
                            projects_keys.remove(i);
                            notifyDataSetChanged();
                            Toast.makeText(mContext, "Projeto removido com sucesso!", Toast.LENGTH_SHORT).show();

                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            Toast.makeText(mContext, "Falha ao excluir projeto.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                builder.setNegativeButton("Cancelar", null);
                builder.show();
            }
        });

        // Configurando as ações de abrir projetos
        holder.container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Each type reads its own fields from index 3 onward, in the order the project was
                // saved. Number parsing outside a try throws on malformed text.
                final Intent intent;
                Bundle bundleData = new Bundle();
                if(type.equals("res"))
                {
                    String buildingType = projectData.get(3);
                    Double quantity = Double.valueOf(projectData.get(4));
                    Double reservoir_altitude = Double.valueOf(projectData.get(5));
                    Integer undqtd;
                    // If index 6 is absent (IndexOutOfBounds) or not an integer, undqtd becomes 1
                    // instead of failing.
                    try{
                        undqtd = Integer.valueOf(projectData.get(6));
                    }catch (Exception e){
                        undqtd = 1;
                    }

                    bundleData.putString("selected_building_type", buildingType);
                    bundleData.putDouble("quantity", quantity);
                    bundleData.putDouble("reservoir_altitude", reservoir_altitude);
                    bundleData.putInt("undqtd",undqtd);

                    intent = new Intent(mContext, ReservoirResultActivity.class);

                } else if (type.equals("fos")){

                    String buildingType = projectData.get(3);
                    Double quantity = Double.valueOf(projectData.get(4));
                    Integer temp = Integer.valueOf(projectData.get(5));

                    bundleData.putString("selected_building_type", buildingType);
                    bundleData.putDouble("quantity", quantity);
                    bundleData.putInt("temp", temp);

                    intent = new Intent(mContext, FossaResultActivity.class);

                } else if (type.equals("cis")){

                    Double area = Double.valueOf(projectData.get(3));
                    Double demand = Double.valueOf(projectData.get(4));
                    String city = projectData.get(5);

                    bundleData.putDouble("area", area);
                    bundleData.putDouble("demand", demand);
                    bundleData.putString("city", city);

                    intent = new Intent(mContext, CisternaResultActivity.class);

                } else if (type.equals("dc")){

                    // qtds is passed on unparsed from index 5. Boolean.valueOf yields true only
                    // for "true", ignoring case, and false for anything else.
                    String devices = projectData.get(3);
                    Boolean isTall = Boolean.valueOf(projectData.get(4));
                    bundleData.putString("qtds",projectData.get(5));
                    bundleData.putString("devices", devices);
                    bundleData.putBoolean("isTall", isTall);

                    intent = new Intent(mContext, DownComerResultActivity.class);

                }else if(type.equals("tes")){

                    String devices = projectData.get(3);
                    String qtds = projectData.get(4);
                    bundleData.putString("devices",devices);
                    bundleData.putString("qtds",qtds);

                    intent = new Intent(mContext, TubeResultActivity.class);

                }else if(type.equals("cal")){

                    String area = projectData.get(3);
                    // This local i is the stored field at index 4, not the row position i of
                    // getView.
                    String i = projectData.get(4);
                    String state = projectData.get(5);
                    String city = projectData.get(6);
                    String time = projectData.get(7);

                    // area, i and time are parsed outside any try, so text that is not a number
                    // throws here.
                    bundleData.putDouble("area",Double.valueOf(area));
                    bundleData.putInt("i",Integer.valueOf(i));
                    bundleData.putString("state",state);
                    bundleData.putString("city",city);
                    bundleData.putInt("time",Integer.valueOf(time));

                    intent = new Intent(mContext,CalhaResultActivity.class);

                }else if(type.equals("cdw")){

                    String devices = projectData.get(3);
                    String qtds = projectData.get(4);
                    bundleData.putString("devices",devices);
                    bundleData.putString("qtds",qtds);

                    intent = new Intent(mContext, ColdWaterResultActivity.class);

                }else{

                    // Any type not matched above, "cxg" included, is read as a grease-trap
                    // project: an int, an int and a boolean from indexes 3 to 5.
                    Integer number = Integer.valueOf(projectData.get(3));
                    Integer population = Integer.valueOf(projectData.get(4));
                    Boolean isGeneral = Boolean.valueOf(projectData.get(5));

                    bundleData.putInt("number",number);
                    bundleData.putInt("population",population);
                    bundleData.putBoolean("isGeneral",isGeneral);

                    intent = new Intent(mContext, GreaseTrapResultActivity.class);
                }
                intent.putExtras(bundleData);

                showAd(intent);
            }
        });
        return view;
    }

    /**
     * Starts the result activity at once when no ad has loaded. Otherwise it shows the ad and
     * starts the activity from onAdClosed. The listener is replaced on each call, so it always
     * carries the intent from the latest tap.
     */
    public void showAd(final Intent intent) {
        if (mInterstitialAd.isLoaded()){
            mInterstitialAd.setAdListener(new AdListener(){
                @Override
                public void onAdClosed(){
                    mContext.startActivity(intent);//Fechar Anúncio e Iniciar Activity Result
                }
            });
            mInterstitialAd.show();//Exibir o anúncio carregado
        }else{
            mContext.startActivity(intent);//Se o anúncio não for baixado, apenas inicia a activity de resultado
        }
    }
}
