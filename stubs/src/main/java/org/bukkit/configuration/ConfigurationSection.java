// Stand-in for the Paper API.
package org.bukkit.configuration;
import java.util.*;
public class ConfigurationSection {
    final Map<String, Object> map = new LinkedHashMap<>();
    ConfigurationSection defs;
    public Set<String> getKeys(boolean deep) {
        Set<String> r = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            r.add(k);
            if (deep && v instanceof ConfigurationSection s) for (String x : s.getKeys(true)) r.add(k + "." + x);
        });
        return r;
    }
    public boolean contains(String p) { return get(p) != null; }
    public Object get(String p) {
        int i = p.indexOf('.');
        Object o = map.get(i < 0 ? p : p.substring(0, i));
        if (i >= 0) o = o instanceof ConfigurationSection s ? s.get(p.substring(i + 1)) : null;
        return o == null && defs != null ? defs.get(p) : o;
    }
    public String getString(String p) { return getString(p, null); }
    /**
     * Every getter taking a default checks the defaults section before that default, whereas in
     * Bukkit an explicit default wins whenever the path is absent from the section itself.
     */
    public String getString(String p, String d) { Object o = get(p); return o == null ? d : o.toString(); }
    public int getInt(String p) { return getInt(p, 0); }
    public int getInt(String p, int d) { return get(p) instanceof Number n ? n.intValue() : d; }
    public long getLong(String p, long d) { return get(p) instanceof Number n ? n.longValue() : d; }
    public double getDouble(String p) { return getDouble(p, 0); }
    public double getDouble(String p, double d) { return get(p) instanceof Number n ? n.doubleValue() : d; }
    public boolean getBoolean(String p) { return getBoolean(p, false); }
    public boolean getBoolean(String p, boolean d) { return get(p) instanceof Boolean b ? b : d; }
    public List<String> getStringList(String p) {
        List<String> r = new ArrayList<>();
        if (get(p) instanceof List<?> l) for (Object o : l) if (o != null) r.add(o.toString());
        return r;
    }
    public ConfigurationSection getConfigurationSection(String p) {
        if (!(get(p) instanceof ConfigurationSection s)) return null;
        if (s.defs == null && defs != null && defs.get(p) instanceof ConfigurationSection d && d != s) s.defs = d;
        return s;
    }
    public void set(String p, Object v) {
        int i = p.indexOf('.');
        if (i < 0) {
            if (v == null) map.remove(p); else map.put(p, v);
            return;
        }
        Object o = map.get(p.substring(0, i));
        if (!(o instanceof ConfigurationSection)) map.put(p.substring(0, i), o = new ConfigurationSection());
        ((ConfigurationSection) o).set(p.substring(i + 1), v);
    }
    public void setDefaults(ConfigurationSection d) { defs = d; }
}
