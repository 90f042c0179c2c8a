/*
 * Parses a comma-separated rainfall table into rows grouped by their second field, or returns its
 * raw lines. Each method consumes and closes the stream, so only one read per instance works, and
 * I/O failures become RuntimeExceptions.
 */
package solvelor.meureservatrio;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class CSVPluvFile {

    InputStream inputStream;

    public CSVPluvFile(InputStream inputStream){
        this.inputStream = inputStream;
    }

    public HashMap<String,ArrayList<String[]>> read(){
        HashMap<String,ArrayList<String[]>> resultList = new HashMap<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            String csvLine;
            while ((csvLine = reader.readLine()) != null) {
                String[] row = csvLine.split(",");
                // CSV index i is copied to slot i+1 for i from 0 to 3, and index 4 goes to slot 5
                // only when the line splits into six or more parts; slots 0 and 6 stay null.
                // String.split drops trailing empty fields, so a line ending in commas counts
                // fewer parts.
                String[] cityRow = new String[7];

                Log.d("Roww",""+row.length);
                if(row.length >= 6) cityRow[5] = row[4];
                cityRow[1] = row[0];
                cityRow[2] = row[1];
                cityRow[3] = row[2];
                cityRow[4] = row[3];

                // rows are grouped by the value of their second column
                ArrayList<String[]> stateCities = new ArrayList<>();
                // Lines sharing a second field append to the same list, keeping file order within
                // the group; e.g. "x,BA,..." and "y,BA,..." end up as two rows under the single
                // key BA.
                if(resultList.containsKey(row[1]))
                {
                    stateCities = resultList.get(row[1]);
                }
                stateCities.add(cityRow);
                resultList.put(row[1],stateCities);
            }
        }
        catch (IOException ex) {
            throw new RuntimeException("Error in reading CSV file: "+ex);
        }
        finally {
            try {
                inputStream.close();
            }
            catch (IOException e) {
                throw new RuntimeException("Error while closing input stream: "+e);
            }
        }
        return resultList;
    }

    /**
     * Returns the raw lines in order without splitting them.
     */
    public ArrayList<String> readData(){
        ArrayList<String> resultList = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            String csvLine;
            while ((csvLine = reader.readLine()) != null) {
                resultList.add(csvLine);
            }
        }
        catch (IOException ex) {
            throw new RuntimeException("Error in reading CSV file: "+ex);
        }
        finally {
            try {
                inputStream.close();
            }
            catch (IOException e) {
                throw new RuntimeException("Error while closing input stream: "+e);
            }
        }
        return resultList;
    }
}
