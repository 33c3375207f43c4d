/*
 * Holds the id and name of one app and turns a JSON array into a list of them. parseList reads the
 * stream with the shared Jackson ObjectMapper and expects each element to be an object wrapping
 * the app under the "MlnApp" key. It then pulls the id and name strings from that inner object.
 * AppInfo is Serializable, so the parsed list can be passed as an Intent extra.
 */
package com.obdaro.android.mln.tester;

import com.obdaro.android.tools.data.DataUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppInfo implements Serializable
{
    private static final long serialVersionUID = 8953976263249593033L;

    private static final String TOP_LEVEL_KEY = "MlnApp";
    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";

    private String id = null;
    private String name = null;

    public AppInfo()
    {}

    public AppInfo(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Example: [{"MlnApp":{"id":"7","name":"City"}}] yields one AppInfo with id "7" and name
     * "City". Any exception while reading or casting is printed and ends the loop. The caller then
     * gets the entries added before it, or an empty list, and the result is never null.
     */
    @SuppressWarnings("unchecked")
    public static List<AppInfo> parseList(InputStream stream)
    {
        List<AppInfo> results = new ArrayList<AppInfo>();

        try
        {
            ObjectMapper mapper = DataUtils.getObjectMapper();
            List<?> list = mapper.readValue(stream, List.class);
            if(list != null && !list.isEmpty())
            {
                String appId = null;
                String appName = null;
                for(Object item : list)
                {
                    if(item instanceof Map)
                    {
                        Map<?,?> appMap = (Map) ((Map) item).get(TOP_LEVEL_KEY);
                        appId = (String)appMap.get(ID_KEY);
                        appName = (String)appMap.get(NAME_KEY);
                    }
                    results.add(new AppInfo(appId, appName));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return results;
    }
}
