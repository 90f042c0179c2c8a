/*
 * Shows one list row per client key in a nested map of client to project lists, with the client
 * name and a project count derived from the size of its inner map. Tapping a row opens
 * MyProjectsActivity with the client name under the "group" extra. The delete button asks for
 * confirmation, then reads the serialized map from the app-private "blueprints" file and removes
 * the client there. Only after that file is replaced does it remove the client from the in-memory
 * map and key list and refresh the list.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Map;

public class GroupsAdapter extends BaseAdapter {

    /**
     * Stored as the row's tag so a recycled row reuses its looked-up views instead of calling
     * findViewById again.
     */
    public static class itemsHolder {
        public ImageView type;
        public TextView title;
        public TextView date;
        public TextView building;
        public View container;
        public ImageButton button;
    }

    Context mContext;
    /**
     * Held by reference, so the removal in the delete handler also changes the map the caller
     * passed in.
     */
    Map<String, Map<String, ArrayList<String>>> data;
    /**
     * Gives each map key a fixed index for positions, since the map itself has no positional
     * access.
     */
    ArrayList<String> groups_keys;
    Vibrator vibrator;

    public GroupsAdapter(Context mContext, Map<String, Map<String, ArrayList<String>>> data) {
        this.mContext = mContext;

        // Keys are copied once in the map's iteration order at construction, so later changes to
        // the map made outside this adapter do not show up as rows.
        groups_keys = new ArrayList<>(data.keySet());
        this.data = data;

        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public int getCount() {
        return groups_keys.size();
    }

    @Override
    public Object getItem(int position) {
        return groups_keys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // A new holder is built on every call but is replaced by the tagged one when a recycled
        // view is passed in.
        itemsHolder holder = new itemsHolder();

        if(view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = layoutInflater.inflate(R.layout.listview_groups, null);

            holder.type = view.findViewById(R.id.lvp_type);
            holder.title = view.findViewById(R.id.lvp_title);
            holder.date = view.findViewById(R.id.lvp_date);
            holder.container = view.findViewById(R.id.lvp_container);

            holder.button = view.findViewById(R.id.lvp_delete);
            holder.button.setColorFilter(Color.parseColor("#CBCBCB"));

            view.setTag(holder);
        } else {
            holder = (itemsHolder) view.getTag();
        }

        // The icon tint and both listeners are reapplied on every bind so a recycled row never
        // keeps another row's state or captured position.
        holder.type.setColorFilter(mContext.getResources().getColor(R.color.colorPrimary));

        Map<String, ArrayList<String>> group = data.get(groups_keys.get(position));

        holder.title.setText(groups_keys.get(position));
        // One is subtracted from the inner map size, so a client whose map holds 3 entries shows
        // "2 projeto(s) adicionado(s)." and an empty one shows -1.
        holder.date.setText((group.size()-1) + " projeto(s) adicionado(s).");

        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alert_builder = new AlertDialog.Builder(mContext);
                alert_builder.setMessage("Tem certeza que deseja remover o cliente \"" + groups_keys.get(position) + "\"?");
                alert_builder.setTitle("Remover cliente");
                alert_builder.setPositiveButton("Remover", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File dir = mContext.getDir("DATA", Context.MODE_PRIVATE);
                        File f = new File(dir,"blueprints");
                        File tmp = new File(dir,"blueprints.tmp");

                        Map<String, Map<String, ArrayList<String>>> map;

                        try {
                            // The map is reread from disk rather than taken from the in-memory
                            // copy, so the file keeps any entries the adapter's map lacks.
                            try (FileInputStream fis = new FileInputStream(f);
                                 ObjectInputStream ois = new ObjectInputStream(fis)) {

                                map = (Map<String, Map<String, ArrayList<String>>>) ois.readObject();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, "Falha ao remover cliente. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        map.remove(groups_keys.get(position));

                        // The updated map is written to a side file that replaces the old one
                        // only once fully written and closed, so a failed read or write leaves the
                        // stored clients untouched and nothing is removed.
                        try {
                            try (FileOutputStream fos = new FileOutputStream(tmp);
                                 ObjectOutputStream os = new ObjectOutputStream(fos)) {
                                os.writeObject(map);
                            }
                            // A false result from renameTo is turned into an exception so it
                            // reaches the same failure toast and skips the in-memory removal.
                            if (!tmp.renameTo(f)) {
                                throw new IOException("blueprints not replaced");
                            }

                            if(vibrator.hasVibrator()){
                                // VibrationEffect exists only from API 26; older devices use the
                                // deprecated millisecond overload for the same 300 ms pulse.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    VibrationEffect vibrationEffect = VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE);
                                    vibrator.vibrate(vibrationEffect);
                                } else {
                                    vibrator.vibrate(300);
                                }
                            }

                            // The map entry must be removed before the list entry, because the key
                            // is looked up by position and that index points elsewhere once the
                            // list shrinks.
                            data.remove(groups_keys.get(position));
                            groups_keys.remove(position);

                            // Rebinding rows gives each listener its new position, so later clicks
                            // use the shifted indexes.
                            notifyDataSetChanged();
                            Toast.makeText(mContext, "Cliente removido com sucesso!", Toast.LENGTH_SHORT).show();

                            // When the last client is removed, an extra toast tells the user that
                            // no clients remain.
                            if(groups_keys.size() == 0) {
                                Toast.makeText(mContext, "Nenhum cliente cadastrado.", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, "Falha ao remover cliente.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                alert_builder.setNegativeButton("Cancelar", null);

                alert_builder.show();
            }
        });

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // The client name, not the position, is passed on, so the opened screen does not
                // depend on this list's order.
                bundle.putString("group", groups_keys.get(position));

                Intent intent = new Intent(mContext, MyProjectsActivity.class);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        });

        return view;
    }
}
