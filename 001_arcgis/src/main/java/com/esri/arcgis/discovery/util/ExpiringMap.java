package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used for ensuring that map elements expire and are removed within a period of time as follows: 
 * This Map maintains strong references to objects and it is up to the client to ensure correct
 * lifecycle of the elements within the Map. That being said, it can be handy if the map elements
 * (once added to the map) have a lifecycle of their own and are automatically removed from the corresponding
 * map within a certain period i.e. if their lifecycle expires. In order to provide this functionality,
 * the {@link ExpiringMap} allows clients to supply an expiration time (in ms). Upon adding elements to the
 * map the {@link ExpiringMap} uses the {@link Timer} class to start a countdown and when the allotted time
 * expires a {@link TimerTask} is responsible for removing the corresponding element from the map. 
 * Clients may also be notified of this event if they supply an implementation of a
 * {@link MapElementPurgeListener} to the {@link ExpiringMap}.
 * This Map provides thread safe functionality.
 */
public class ExpiringMap<K, V> 
  extends ConcurrentHashMap<K, V>
{  
  /**
   * Listener interface for clients interested in receiving expiration notifications.
   * @param <V> The type of the elements managed within the Map.
   */
  public static interface MapElementPurgeListener<V>
  {    
    /**
     * Called when the corresponding Map element expires i.e. the expiration time passes and the Map 
     * element is removed from the Map.
     * @param element The expired Map element.
     */
    void onPurge(V element);
  }
  
  private static final long serialVersionUID = 1L;

  private static final int[] TEXT_KEY = {82, 43, 54, 90, 42};
  private static final int[] PURGE_TASK_TEXT_KEY = {67, 16, 75, 34, 92};

  /**
   * Encoded string literals, decoded when the class is loaded.
   */
  private static final String[] TEXT = {
    decode("", TEXT_KEY),
    decode("", TEXT_KEY),
    decode("", TEXT_KEY),
    decode("", TEXT_KEY),
    decode("", TEXT_KEY),
    decode("", TEXT_KEY)
  };

  private static final String PURGE_TASK_TEXT = decode("", PURGE_TASK_TEXT_KEY);

  private Timer timer;

  /**
   * The latest purge task of each key: an earlier one that fires later leaves the entry alone.
   */
  private final Map<K, PurgeTask> purgeTasks = new ConcurrentHashMap<K, PurgeTask>();
  
  /**
   * Delay in ms for purging map elements.
   */
  private long expirationTime = Long.MAX_VALUE;
  
  /**
   * Gets called upon map elements expiring.
   */
  private MapElementPurgeListener<V> purgeListener = null;

  public ExpiringMap(long expirationTimeInMillis, 
                     MapElementPurgeListener<V> purger)
  {
    timer = new Timer(TEXT[5], true);
    setExpiration(expirationTimeInMillis, purger);
  }

  public ExpiringMap(int initialCapacity,
                     long expirationTimeInMillis, 
                     MapElementPurgeListener<V> purger)
  {
    super(initialCapacity);
    timer = new Timer(TEXT[1], true);
    setExpiration(expirationTimeInMillis, purger);
  }
  
  public ExpiringMap(int initialCapacity, 
                     float loadFactor,
                     long expirationTimeInMillis, 
                     MapElementPurgeListener<V> purger)
  {
    super(initialCapacity, loadFactor);
    timer = new Timer(TEXT[3], true);
    setExpiration(expirationTimeInMillis, purger);
  }
  
  public ExpiringMap(int initialCapacity, 
                     float loadFactor, 
                     int concurrencyLevel,
                     long expirationTimeInMillis, 
                     MapElementPurgeListener<V> purger)
  {
    super(initialCapacity, loadFactor);
    timer = new Timer(TEXT[2], true);
    setExpiration(expirationTimeInMillis, purger);
  }
  
  public ExpiringMap(Map<? extends K, ? extends V> m,
                     long expirationTimeInMillis, 
                     MapElementPurgeListener<V> purger)
  {
    timer = new Timer(TEXT[4], true);
    setExpiration(expirationTimeInMillis, purger);    
    this.putAll(m);
  }

  @Override
  public synchronized V put(K key, V value)
  {
    V previous = super.put(key, value);
    timer.schedule(new PurgeTask(key), expirationTime);    
    return previous;
  }

  
  @Override
  public synchronized void putAll(Map<? extends K, ? extends V> m)
  {
    super.putAll(m);    
    for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) 
    {
      timer.schedule(new PurgeTask(entry.getKey()), expirationTime);      
    }
  }

  
  @Override
  public synchronized V putIfAbsent(K key, V value)
  {
    V existing = super.putIfAbsent(key, value);    
    if (existing == null)
      timer.schedule(new PurgeTask(key), expirationTime);    
    return existing;
  }

  
  @Override
  public synchronized boolean replace(K key, V oldValue, V newValue)
  {
    boolean bRet = super.replace(key, oldValue, newValue);
    if (bRet)    
      timer.schedule(new PurgeTask(key), expirationTime);
    
    return bRet;
  }

  
  @Override
  public synchronized V replace(K key, V value)
  { 
    V val = super.replace(key, value);    
    timer.schedule(new PurgeTask(key), expirationTime);    
    return val;
  }

  
  @Override
  public synchronized void clear()
  {
    super.clear();
    purgeTasks.clear();
    timer.cancel();
    timer = new Timer(TEXT[0], true);
  }
  
  @Override
  protected void finalize() throws Throwable
  {
    super.finalize();
    this.timer.cancel();
    this.timer = null;
  }

  private void setExpiration(long expirationTimeInMillis, MapElementPurgeListener<V> purger) 
  {
    if (expirationTimeInMillis < 0)
    {
      throw new IllegalArgumentException(CommonLogCode.EXP_TIME_POS_MSG.message());
    }
    this.expirationTime = expirationTimeInMillis;
    this.purgeListener = purger;
  }

  /**
   * XORs every character of the encoded text with the repeating key.
   */
  private static String decode(String encoded, int[] key)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      chars[i] = (char) (chars[i] ^ key[i % key.length]);
    }
    return new String(chars).intern();
  }
  
  private class PurgeTask 
    extends TimerTask
  {
    private K key = null;

    public PurgeTask(K key)
    {
      if (key == null)
      {
        throw new IllegalArgumentException(PURGE_TASK_TEXT);
      }      

      this.key = key;
      purgeTasks.put(key, this);
    }

    @Override
    public void run()
    {
      if (!purgeTasks.remove(key, this))
        return;
      V val = remove(key);
      if (val != null && purgeListener != null)
      {
        purgeListener.onPurge(val);
      }      
    }    
  }
}
