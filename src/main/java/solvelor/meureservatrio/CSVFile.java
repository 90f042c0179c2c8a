/*
 * Reads a whole CSV stream in one pass, either as a map from zero-based line number to the number
 * in its second field or as a list of raw lines. Each method closes the stream when done, so an
 * instance supports one read, and I/O failures are rethrown unchecked.
 */
package solvelor.meureservatrio;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class CSVFile {

    InputStream inputStream;

    public CSVFile(InputStream inputStream){
        this.inputStream = inputStream;
    }

    /**
     * Each line needs at least two comma-separated fields with a number in the second; e.g. lines
     * "a,1.5" and "b,2" give {0=1.5, 1=2.0}, keyed by line order from 0.
     */
    public HashMap<Integer,Double> read(){
        HashMap<Integer,Double> resultList = new HashMap<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            String csvLine;
            int count = 0;
            while ((csvLine = reader.readLine()) != null) {
                String[] row = csvLine.split(",");
                Log.d("ddddata", row[0]);
                resultList.put(count,Double.valueOf(row[1]));
                count++;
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
     * Returns every line unsplit, in file order; an empty stream gives an empty list.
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
