/*
 * Stores and loads the station filter dictionary, whose entries fall into three groups: type,
 * status and order. saveSystemDict turns the server's dict object into entities and passes the
 * whole list to DBUtils in one call. findSystemDict reads the stored entities back.
 * findSystemDictFromXml builds the same three groups from bundled string arrays and serves as the
 * fallback when the database holds none.
 */
package com.dralavia.map;

import android.content.Context;

import com.dralavia.R;
import com.dralavia.entity.SystemDictEntity;
import com.dralavia.utils.DBUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapNaviService
{
    private Context context;
    public MapNaviService(Context c){
        this.context=c;
    }
    /**
     * All three arrays are required, because getJSONArray throws for a missing key. The exception
     * is caught and printed, and since the database call comes last, nothing is stored.
     */
    public void saveSystemDict(JSONObject dict){
        try {
            if(dict!=null){
                List<SystemDictEntity> data=new ArrayList<SystemDictEntity>();
                JSONArray typeArray=dict.getJSONArray("type");
                if(typeArray!=null&&typeArray.length()>0){
                    SystemDictEntity entity;
                    for (int i=0;i<typeArray.length();i++) {
                        entity=new SystemDictEntity();
                        entity.setName(typeArray.getJSONObject(i).getString("name"));
                        entity.setType("type");
                        entity.setValue(typeArray.getJSONObject(i).getString("value"));
                        data.add(entity);
                    }
                }
                JSONArray statusArray=dict.getJSONArray("status");
                if(statusArray!=null&&statusArray.length()>0){
                    SystemDictEntity entity;
                    for (int i=0;i<statusArray.length();i++) {
                        entity=new SystemDictEntity();
                        entity.setName(statusArray.getJSONObject(i).getString("name"));
                        entity.setType("status");
                        entity.setValue(statusArray.getJSONObject(i).getString("value"));
                        data.add(entity);
                    }
                }
                JSONArray orderArray=dict.getJSONArray("order");
                if(orderArray!=null&&orderArray.length()>0){
                    SystemDictEntity entity;
                    for (int i=0;i<orderArray.length();i++) {
                        entity=new SystemDictEntity();
                        entity.setName(orderArray.getJSONObject(i).getString("name"));
                        entity.setType("order");
                        entity.setValue(orderArray.getJSONObject(i).getString("value"));
                        data.add(entity);
                    }
                }
                // The database is written only after all three groups parse without error.
                DBUtils<SystemDictEntity> dbUtils=new DBUtils<SystemDictEntity>();
                dbUtils.saveListDataAfterDel(data,context);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public List<SystemDictEntity> findSystemDict() {
        DBUtils<SystemDictEntity> dbUtils=new DBUtils<SystemDictEntity>();
        List<SystemDictEntity> entityList =dbUtils.findAllData(new SystemDictEntity(),context);
        return entityList;
    }
    /**
     * Each resource item is split on "_", so "3_Fast" gives value "3" and name "Fast". An item
     * without an underscore throws ArrayIndexOutOfBoundsException on index 1.
     */
    public List<SystemDictEntity> findSystemDictFromXml() {
        List<SystemDictEntity> entityList =new ArrayList<SystemDictEntity>();
        String [] array=context.getResources().getStringArray(R.array.station_type);
        for(int i=0;i<array.length;i++){
            SystemDictEntity entity=new SystemDictEntity();
            entity.setType("type");
            entity.setValue(array[i].split("_")[0]);
            entity.setName(array[i].split("_")[1]);
            entityList.add(entity);
        }
        array=context.getResources().getStringArray(R.array.station_status);
        for(int i=0;i<array.length;i++){
            SystemDictEntity entity=new SystemDictEntity();
            entity.setType("status");
            entity.setValue(array[i].split("_")[0]);
            entity.setName(array[i].split("_")[1]);
            entityList.add(entity);
        }
        array=context.getResources().getStringArray(R.array.station_order);
        for(int i=0;i<array.length;i++){
            SystemDictEntity entity=new SystemDictEntity();
            entity.setType("order");
            entity.setValue(array[i].split("_")[0]);
            entity.setName(array[i].split("_")[1]);
            entityList.add(entity);
        }
        // The list holds type, then status, then order entries, in resource order within each
        // group.
        return entityList;
    }
}
