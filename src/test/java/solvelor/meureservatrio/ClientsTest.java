/*
 * Robolectric tests for clients and their saved projects, from the menus down to each result
 * screen. The blueprints file is one serialized map from client name to that client's entries.
 * "$info" holds the phone and the creation time in milliseconds, and every other key holds a
 * project record: title, module code, date, then inputs. Tests either seed the file directly with
 * write() or create clients through the dialogs. They then open the screens through
 * TestSupport.follow and compare the file read back with stored(). FullStorage and openFiles check
 * that a failed rewrite keeps the old data and leaves no temporary file open.
 */
package solvelor.meureservatrio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Stream;

/** Clients and their saved projects (DATA/blueprints), from the menu to every result screen. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {
    /**
     * The date string every fixture record carries in slot 2; project rows show it as their date
     * line.
     */
    private static final String DATE = "14/11/2023, 22:15";
    // Records as each module's "Salvar projeto" writes them (clients.md §8): title, code, date, inputs.
    private static final String[] RES = {"Casa", "res", DATE, "Residência popular", "4.0", "3.0", "2"};
    private static final String[] FOS = {"Fossa", "fos", DATE, "Residências - padrão médio", "5.0", "1"};
    private static final String[] CXG = {"Restaurante", "cxg", DATE, "-1", "100", "false"};
    private static final String[] CIS = {"Cisterna", "cis", DATE, "100.0", "150.0", "salvador"};
    private static final String[] DC = {"Prédio", "dc", DATE, "Bacia sanitária<sep>", "true", "1<sep>"};
    private static final String[] TES = {"Banheiro", "tes", DATE, "Bacia sanitária<sep>", "1<sep>"};
    private static final String[] CAL = {"Telhado", "cal", DATE, "100.0", "150", "BA", "Salvador", "5"};
    private static final String[] CDW = {"Cozinha", "cdw", DATE, "Lavatório<sep>Chuveiro elétrico<sep>", "2<sep>1<sep>"};
    /**
     * The creation time client() stores. create() picks the same day in the date picker, so both
     * paths yield the day and month the header shows.
     */
    private static final long MARCH_5 = new GregorianCalendar(2024, Calendar.MARCH, 5, 10, 0).getTimeInMillis();

    /**
     * The blueprints file in TestSupport's data folder, shared by the seeding and reading helpers
     * below.
     */
    private File file;

    /**
     * Deleting the file before each test means there are no clients unless the test writes some.
     */
    @Before
    public void setUp() {
        TestSupport.reset();
        file = TestSupport.dataFile("blueprints");
        file.delete();
    }

    @Test
    public void addsAClientFromTheMenu() throws Exception {
        MyGroupsActivity groups = openClients();
        TextView none = groups.findViewById(R.id.mpl_nogroup);
        ListView list = groups.findViewById(R.id.mpl_list);
        // With no clients, the empty message shows and the list is hidden.
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals("Nenhum cliente", none.getText().toString());
        assertEquals(View.GONE, list.getVisibility());

        AlertDialog dialog = newClientDialog(groups);
        create(dialog, "Ana", "71 3333-0000");

        // A successful creation closes the dialog.
        assertFalse(dialog.isShowing());
        // "$info" holds the phone first and the creation time in milliseconds second.
        ArrayList<String> info = stored().get("Ana").get("$info");
        assertEquals("71 3333-0000", info.get(0));
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(Long.parseLong(info.get(1)));
        // Only year, month and day are compared against the day chosen in the picker.
        assertEquals(Arrays.asList(2024, Calendar.MARCH, 5),
                Arrays.asList(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)));
        assertEquals(View.GONE, none.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        // A new client has only its "$info" entry, so it counts 0 projects.
        assertEquals("0 projeto(s) adicionado(s).", text(row(list, "Ana"), R.id.lvp_date));
        assertEquals("Cliente adicionado com sucesso!", ShadowToast.getTextOfLatestToast());
        // Adding a client pushes an add_group report for the my_groups module.
        assertTrue(reports().contains("add_group/my_groups"));
    }

    @Test
    public void refusesAnEmptyOrUsedNameAndKeepsTheDialog() throws Exception {
        write("Ana", client("1"));
        AlertDialog dialog = newClientDialog(openClients());

        // An empty name is refused and the dialog stays open for another try.
        create(dialog, "", "2");
        assertEquals("Por favor, insira o nome do cliente.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // A name already in the file is refused, and the stored phone stays "1".
        create(dialog, "Ana", "2");
        assertEquals("Já existe um cliente com este nome. Por favor, insira um nome diferente.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("1", stored().get("Ana").get("$info").get(0));

        // Names are exact map keys: another case is another client
        create(dialog, "ana", "2");
        assertFalse(dialog.isShowing());
        // Both spellings are now separate clients in the file.
        assertEquals(new HashSet<>(Arrays.asList("Ana", "ana")), stored().keySet());
    }

    @Test
    public void removesAClientAfterAsking() throws Exception {
        write("Ana", client("1"), "Bia", client("2"));
        ListView list = openClients().findViewById(R.id.mpl_list);

        // Each client row has its own delete button, which asks for confirmation before anything
        // is removed.
        row(list, "Ana").findViewById(R.id.lvp_delete).performClick();
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tem certeza que deseja remover o cliente \"Ana\"?", shadowOf(ask).getMessage().toString());
        assertEquals("Remover", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the removal and the list refresh finish before the file is read.
        TestSupport.idle();

        assertEquals(new HashSet<>(Arrays.asList("Bia")), stored().keySet());
        // The adapter was refreshed to the one remaining row.
        assertEquals(1, list.getAdapter().getCount());
        row(list, "Bia");
        assertEquals("Cliente removido com sucesso!", ShadowToast.getTextOfLatestToast());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    public void writesThatCannotBeCompletedKeepTheStoredClients() throws Exception {
        HashMap<String, ArrayList<String>> bia = client("2");
        ((Map) bia).put("disk", new FullStorage());
        write("Ana", client("1", RES), "Bia", bia);
        MyGroupsActivity groups = openClients();
        ListView list = groups.findViewById(R.id.mpl_list);

        row(list, "Ana").findViewById(R.id.lvp_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The removal could not be written, so both clients stay in the file and in the list.
        assertEquals(new HashSet<>(Arrays.asList("Ana", "Bia")), stored().keySet());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Falha ao remover cliente.", ShadowToast.getTextOfLatestToast());
        // No descriptor is left open on the temporary file after the failed write.
        assertEquals(0, openFiles("blueprints.tmp"));

        // Adding a client rewrites the same file, so it fails too and the new name is not stored.
        create(newClientDialog(groups), "Cris", "3");
        assertEquals(new HashSet<>(Arrays.asList("Ana", "Bia")), stored().keySet());
        assertEquals("Falha ao cadastrar cliente.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, openFiles("blueprints.tmp"));

        ListView projects = openProjects("Ana").findViewById(R.id.mpl_list);
        row(projects, "Casa").findViewById(R.id.lvp_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The project also survives the failed deletion: "$info" plus the one record.
        assertEquals(2, stored().get("Ana").size());
        assertEquals("Falha ao excluir projeto.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, openFiles("blueprints.tmp"));
    }

    @Test
    public void aClientMissingFromTheFileLeavesItsScreenWithAMessage() throws Exception {
        write("Ana", client("1", RES));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyProjectsActivity.class).putExtra("group", "Bia");
        MyProjectsActivity bia = Robolectric.buildActivity(MyProjectsActivity.class, intent).setup().get();

        // A client name absent from the file shows an error toast and closes the screen.
        assertEquals("Falha ao acessar projetos. Por favor, tente novamente mais tarde.", ShadowToast.getTextOfLatestToast());
        assertTrue(bia.isFinishing());
    }

    @Test
    public void opensAClientsProjectsFromTheDrawer() throws Exception {
        write("Ana", client("71 3333-0000", RES, CAL, CDW), "Bia", client(""));
        MenuActivity menu = TestSupport.startMenu();
        NavigationView drawer = menu.findViewById(R.id.nav_view);
        // The drawer's data item opens the same client list as the bottom navigation.
        menu.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_data));
        MyGroupsActivity groups = TestSupport.follow(menu, MyGroupsActivity.class);
        ListView clients = groups.findViewById(R.id.mpl_list);
        // The count is the client's entries less "$info": 4 - 1 and 1 - 1
        assertEquals("3 projeto(s) adicionado(s).", text(row(clients, "Ana"), R.id.lvp_date));
        assertEquals("0 projeto(s) adicionado(s).", text(row(clients, "Bia"), R.id.lvp_date));

        // Tapping a row's container opens that client's projects, with the name passed as the
        // "group" extra.
        row(clients, "Ana").findViewById(R.id.lvp_container).performClick();
        MyProjectsActivity ana = TestSupport.follow(groups, MyProjectsActivity.class);
        assertEquals("Ana", ana.getIntent().getStringExtra("group"));
        assertEquals("Ana", text(ana.getWindow().getDecorView(), R.id.mpl_name));
        assertEquals("71 3333-0000", text(ana.getWindow().getDecorView(), R.id.mpl_tel));
        // The creation day is shown with two digits.
        assertEquals("05", text(ana.getWindow().getDecorView(), R.id.mpl_day));
        // The month uses the default locale's short month names, so the expected text follows the
        // test's locale.
        assertEquals(DateFormatSymbols.getInstance().getShortMonths()[Calendar.MARCH],
                text(ana.getWindow().getDecorView(), R.id.mpl_month));
        ListView list = ana.findViewById(R.id.mpl_list);
        assertEquals(3, list.getAdapter().getCount());
        // Each row shows its record's date and an icon tinted with its module's colour.
        assertRow(list, RES, R.color.colorRes);
        assertRow(list, CAL, R.color.colorCa);
        assertRow(list, CDW, R.color.colorWater);

        row(clients, "Bia").findViewById(R.id.lvp_container).performClick();
        MyProjectsActivity bia = TestSupport.follow(groups, MyProjectsActivity.class);
        TextView none = bia.findViewById(R.id.mpl_nogroup);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals("Nenhum projeto", none.getText().toString());
        assertEquals(View.GONE, bia.findViewById(R.id.mpl_list).getVisibility());
    }

    @Test
    public void filtersProjectsByModule() throws Exception {
        write("Ana", client("1", RES, FOS, CAL, CDW));
        MyProjectsActivity ana = openProjects("Ana");
        ListView list = ana.findViewById(R.id.mpl_list);

        Map<String, CheckBox> boxes = filterBoxes(ana);
        // Boxes are offered only for the four kinds this client has, keyed by their type code.
        assertEquals(4, boxes.size());
        assertEquals("Reservatório", boxes.get("res").getText().toString());
        assertEquals("Fossa séptica", boxes.get("fos").getText().toString());
        assertEquals("Calha", boxes.get("cal").getText().toString());
        assertEquals("Água fria", boxes.get("cdw").getText().toString());
        // The filter starts with every kind shown.
        for (CheckBox box : boxes.values()) assertTrue(box.isChecked());
        boxes.get("cal").setChecked(false);
        boxes.get("cdw").setChecked(false);
        // Pressing "Filtrar" applies the boxes to the list.
        filter();
        assertEquals(new HashSet<>(Arrays.asList("Casa", "Fossa")), titles(list));

        // The next filter starts from the boxes as left, and a box checked again brings its projects back
        boxes = filterBoxes(ana);
        assertFalse(boxes.get("cal").isChecked());
        assertFalse(boxes.get("cdw").isChecked());
        assertTrue(boxes.get("res").isChecked());
        boxes.get("cal").setChecked(true);
        boxes.get("res").setChecked(false);
        filter();
        assertEquals(new HashSet<>(Arrays.asList("Fossa", "Telhado")), titles(list));
    }

    @Test
    public void deletesAProjectAfterAsking() throws Exception {
        write("Ana", client("1", RES, CAL));
        ListView list = openProjects("Ana").findViewById(R.id.mpl_list);

        row(list, "Casa").findViewById(R.id.lvp_delete).performClick();
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tem certeza que deseja excluir o projeto \"Casa\"?", shadowOf(ask).getMessage().toString());
        assertEquals("Excluir", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        HashMap<String, ArrayList<String>> ana = stored().get("Ana");
        // After the deletion only "$info" and the gutter record remain.
        assertEquals(2, ana.size());
        assertTrue(ana.containsValue(new ArrayList<>(Arrays.asList(CAL))));
        assertTrue(ana.containsKey("$info"));
        assertEquals(new HashSet<>(Arrays.asList("Telhado")), titles(list));
        assertEquals("Projeto removido com sucesso!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reopensEverySavedKindWithItsInputsAndResult() throws Exception {
        for (String module : new String[]{"fossa", "cisterna", "dc", "calha", "water"}) {
            // The counted modules among the ones reopened below get a count first, so their result
            // screens can reveal content.
            TestSupport.putCount(module, 3);
        }
        write("Ana", client("1", RES, FOS, CXG, CIS, DC, TES, CAL, CDW));
        MyProjectsActivity ana = openProjects("Ana");
        ListView list = ana.findViewById(R.id.mpl_list);

        // Each screen must get the extras its own calculator puts, of the same types
        Activity res = reopen(ana, list, "Casa", ReservoirResultActivity.class,
                "selected_building_type", "Residência popular", "quantity", 4.0, "reservoir_altitude", 3.0,
                "undqtd", 2);
        assertEquals("8.0", text(res, R.id.actm_tv_population, 0)); // 4 people x 2 units
        assertEquals("150.0 l/dia", text(res, R.id.actm_tv_consumption, 0));

        Activity fos = reopen(ana, list, "Fossa", FossaResultActivity.class,
                "selected_building_type", "Residências - padrão médio", "quantity", 5.0, "temp", 1);
        // N*C = 650 <= 1500 gives T = 1; 1 year at 10-20 °C gives K = 65: 1000 + 5*(130*1 + 65*1)
        assertEquals("1975 l", text(fos, R.id.frl_tv_volume, R.id.frl_scrollview));

        Activity cxg = reopen(ana, list, "Restaurante", GreaseTrapResultActivity.class,
                "number", -1, "population", 100, "isGeneral", false);
        // V = (20 + 2*100)/1000 = 0.22; Lv grows by 0.1 to 0.5, where h = 0.22/(0.6*0.5) = 0.733 <= 2*Lv
        assertEquals("H = 1.00", text(cxg, R.id.agrl_tvi_H, 0)); // Lg + S = 0.6 + 0.4
        assertEquals("Lg = 0.50x0.73", text(cxg, R.id.agrl_tvi_Lg, 0));

        Activity cis = reopen(ana, list, "Cisterna", CisternaResultActivity.class,
                "area", 100.0, "demand", 150.0, "city", "salvador");
        // The reopened daily demand is shown with two decimals.
        assertEquals("150.00 l", text(cis, R.id.crl_demand, R.id.crl_scrollview));
        // Yearly demand 150*30/1000*12 = 54 m³ is under a year of rain on 100 m²: 6% of 54000 l
        assertEquals("3240 l", text(cis, R.id.crl_vol_irr, 0));

        Activity dc = reopen(ana, list, "Prédio", DownComerResultActivity.class,
                "devices", "Bacia sanitária<sep>", "isTall", true, "qtds", "1<sep>");
        assertEquals("Mais de 3 pavimentos", text(dc, R.id.dcrl_tv_type_residence, R.id.dcrl_scrollview));
        // 6 UHC fit DN 50, raised to the toilet's minimum DN 100; flow 1 x 1.7
        assertEquals("DN recomendado: 100 mm", text(dc, R.id.dcrl_res, 0));
        assertEquals("1.70 l/s", text(dc, R.id.dcrl_tv_flow, 0));

        Activity tes = reopen(ana, list, "Banheiro", TubeResultActivity.class,
                "devices", "Bacia sanitária<sep>", "qtds", "1<sep>");
        // Tubes for a single toilet come out at DN 100, as in the downcomer case.
        assertEquals("DN recomendado: 100 mm", text(tes, R.id.trl_res, 0));

        Activity cal = reopen(ana, list, "Telhado", CalhaResultActivity.class,
                "area", 100.0, "i", 150, "state", "BA", "city", "Salvador", "time", 5);
        assertEquals("5 ano(s)", text(cal, R.id.car_time, R.id.car_scrollview));
        assertEquals("4.17 l/s", text(cal, R.id.car_flow, 0)); // 150 mm/h * 100 m² / 3600

        Activity cdw = reopen(ana, list, "Cozinha", ColdWaterResultActivity.class,
                "devices", "Lavatório<sep>Chuveiro elétrico<sep>", "qtds", "2<sep>1<sep>");
        assertEquals("0.4 l/s", text(cdw, R.id.trl_tv_flow, R.id.trl_scrollview)); // 2*0.15 + 1*0.10
    }

    // ---- steps

    private MyGroupsActivity openClients() {
        // The bottom navigation's data item opens the client list.
        MenuActivity menu = TestSupport.startMenu();
        ((BottomNavigationView) menu.findViewById(R.id.ml_bnv)).setSelectedItemId(R.id.bn_data);
        return TestSupport.follow(menu, MyGroupsActivity.class);
    }

    private MyProjectsActivity openProjects(String name) {
        MyGroupsActivity groups = openClients();
        // Opening a client's projects means tapping its row container in the client list.
        row((ListView) groups.findViewById(R.id.mpl_list), name).findViewById(R.id.lvp_container).performClick();
        return TestSupport.follow(groups, MyProjectsActivity.class);
    }

    private static AlertDialog newClientDialog(MyGroupsActivity groups) {
        // The menu's add item opens the "Novo cliente" dialog checked below.
        shadowOf(groups).clickMenuItem(R.id.mg_add);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Novo cliente", text(dialog.getWindow().getDecorView(), R.id.alertTitle));
        return dialog;
    }

    /** Fills name, phone and 5 March 2024, then taps "Criar". */
    private static void create(AlertDialog dialog, String name, String tel) {
        ((EditText) dialog.findViewById(R.id.dag_group_title)).setText(name);
        ((EditText) dialog.findViewById(R.id.dag_group_tel)).setText(tel);
        ((DatePicker) dialog.findViewById(R.id.dag_group_date)).updateDate(2024, Calendar.MARCH, 5);
        // The positive button is labelled "Criar".
        assertEquals("Criar", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the file write and list refresh finish before callers check them.
        TestSupport.idle();
    }

    /** Opens "Filtrar projetos" and gives its check boxes by type code. */
    private static Map<String, CheckBox> filterBoxes(MyProjectsActivity projects) {
        // The menu's reorder item opens the "Filtrar projetos" dialog with one check box per kind.
        shadowOf(projects).clickMenuItem(R.id.mp_reorder);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Filtrar projetos", text(dialog.getWindow().getDecorView(), R.id.alertTitle));
        LinearLayout ll = dialog.findViewById(R.id.dsp_ll);
        Map<String, CheckBox> boxes = new HashMap<>();
        for (int i = 0; i < ll.getChildCount(); i++) {
            if (ll.getChildAt(i) instanceof CheckBox) {
                // Each box's tag is the type code of the module it stands for.
                boxes.put((String) ll.getChildAt(i).getTag(), (CheckBox) ll.getChildAt(i));
            }
        }
        return boxes;
    }

    private static void filter() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The filter dialog's positive button is labelled "Filtrar".
        assertEquals("Filtrar", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** Taps the project's row and checks the result screen's extras: exactly the given keys and values. */
    private static <T extends Activity> T reopen(MyProjectsActivity projects, ListView list, String title,
                                                 Class<T> cls, Object... extras) {
        row(list, title).findViewById(R.id.lvp_container).performClick();
        T screen = TestSupport.follow(projects, cls);
        Bundle got = screen.getIntent().getExtras();
        // The bundle size must equal the number of pairs given, so an extra key the screen does
        // not expect also fails.
        assertEquals(title, extras.length / 2, got.size());
        for (int i = 0; i < extras.length; i += 2) {
            // Values are compared with equals, so a value of the wrong boxed type, such as an int
            // given as a double, fails as well.
            assertEquals(title + " " + extras[i], extras[i + 1], got.get((String) extras[i]));
        }
        return screen;
    }

    /** A view's text once the screen shows it: a counted screen reveals its content after the count is written. */
    private static String text(Activity screen, int id, int content) throws InterruptedException {
        // A content id of 0 skips the wait. Otherwise the loop polls up to 500 times, 10 ms apart,
        // until that view is visible.
        for (int i = 0; content != 0 && i < 500 && screen.findViewById(content).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            TestSupport.idle();
        }
        if (content != 0) {
            assertEquals(View.VISIBLE, screen.findViewById(content).getVisibility());
        }
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        // The view under the given id must be a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh through the adapter, with no view to recycle, and matched by
            // its title text.
            View row = adapter.getView(i, null, list);
            if (title.equals(text(row, R.id.lvp_title))) {
                return row;
            }
        }
        // Failing here names the missing title.
        throw new AssertionError("no row " + title);
    }

    private static HashSet<String> titles(ListView list) {
        HashSet<String> titles = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Collects every row's title, so the filter tests can compare sets regardless of
            // order.
            titles.add(text(list.getAdapter().getView(i, null, list), R.id.lvp_title));
        }
        return titles;
    }

    private static void assertRow(ListView list, String[] record, int color) {
        View row = row(list, record[0]);
        assertEquals(record[2], text(row, R.id.lvp_date));
        // The colour resource is resolved to its value before being compared with the icon's
        // colour filter.
        int expected = list.getResources().getColor(color);
        assertEquals(new PorterDuffColorFilter(expected, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) row.findViewById(R.id.lvp_type)).getColorFilter());
    }

    private static HashSet<String> reports() {
        HashSet<String> seen = new HashSet<>();
        // The "activities" node is read as a map of the pushed reports. Each report is reduced to
        // "action/module".
        for (Object report : ((Map<?, ?>) TestSupport.read("activities")).values()) {
            seen.add(((Map<?, ?>) report).get("action") + "/" + ((Map<?, ?>) report).get("module"));
        }
        return seen;
    }

    // ---- the blueprints file

    /** Read back from the file as stored, but failing when written again, as on a full storage. */
    static class FullStorage implements Serializable {
        /**
         * transient keeps this flag out of the stream. Only deserialization sets it, so the test's
         * own write() succeeds while any rewrite of the copy read back from the file throws.
         */
        private transient boolean read;

        private void readObject(ObjectInputStream in) {
            // Nothing is read from the stream, matching writeObject, which writes nothing.
            read = true;
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            // The thrown IOException breaks the rewrite partway, the way a full disk would.
            if (read) throw new IOException("No space left on device");
        }
    }

    /** How many of this process's file descriptors are still open on a file of that name. */
    private static long openFiles(String name) throws IOException {
        // On Linux, /proc/self/fd has one symbolic link per open descriptor of this process,
        // pointing at the opened file.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    // Path.endsWith compares whole name elements, so only a file named exactly
                    // like this matches.
                    return Files.readSymbolicLink(fd).endsWith(name);
                } catch (IOException gone) {
                    // A descriptor closed between listing and reading its link is simply not
                    // counted.
                    return false;
                }
            }).count();
        }
    }

    /** A client as MyGroupsActivity writes it ("$info" = phone, 5 March 2024) with the records keyed by save time. */
    private static HashMap<String, ArrayList<String>> client(String tel, String[]... records) {
        HashMap<String, ArrayList<String>> client = new HashMap<>();
        // The fixture "$info" has the same shape as one the dialog writes: phone, then creation
        // time as a string.
        client.put("$info", new ArrayList<>(Arrays.asList(tel, "" + MARCH_5)));
        // Record keys are consecutive numeric strings, so each record in one client gets a
        // distinct key.
        long saved = 1700000100000L;
        for (String[] record : records) {
            client.put("" + saved++, new ArrayList<>(Arrays.asList(record)));
        }
        return client;
    }

    @SuppressWarnings("unchecked")
    private void write(Object... clients) throws Exception {
        HashMap<String, HashMap<String, ArrayList<String>>> data = new HashMap<>();
        // Arguments alternate between a client name and that client's map.
        for (int i = 0; i < clients.length; i += 2) {
            data.put((String) clients[i], (HashMap<String, ArrayList<String>>) clients[i + 1]);
        }
        // The whole map is serialized as one object, the shape stored() and TestSupport.readObject
        // read back.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(data);
        }
    }

    private HashMap<String, HashMap<String, ArrayList<String>>> stored() throws Exception {
        // Reads the file as it is now, so each call sees the latest write.
        return TestSupport.readObject(file);
    }
}
