package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.impl.LogService;

import java.lang.management.ManagementFactory;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Class responsible for managing JMX functionality.
 */
public class JMXServerController
{
  private static final int[] TEXT_KEY = {74, 51, 124, 88, 109};

  private static final String label = decode("", TEXT_KEY);

  private static final int DEFAULT_PORT = 7099;
  private Registry registry = null;
  private JMXConnectorServer connectorServer = null;

  /**
   * Encoded string literals, decoded when the class is loaded.
   */
  private static final String[] TEXT = {
    decode("", TEXT_KEY),
    decode("", TEXT_KEY),
    decode("", TEXT_KEY),
    decode("", TEXT_KEY),
    decode("", TEXT_KEY),
    decode("", TEXT_KEY),
    decode("", TEXT_KEY),
    decode("", TEXT_KEY),
    decode("", TEXT_KEY),
    decode("", TEXT_KEY),
    decode("", TEXT_KEY),
    decode("", TEXT_KEY),
    decode("", TEXT_KEY)
  };

  public void start()
  {
    try
    {
      initRegistry(findAvailablePort());
      JMXServiceURL url = createServiceUrl();
      MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

      Map<String, Object> env = new HashMap<String, Object>();
      env.put(TEXT[1], new AGSAuthenticator(true));

      connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbs);
      connectorServer.start();
    }
    catch (Exception e)
    {
      throw new RuntimeException(TEXT[0], e);
    }
  }

  public void stop() throws Exception
  {
    if (connectorServer != null)
    {
      connectorServer.stop();
    }
    if (registry != null)
    {
      try
      {
        UnicastRemoteObject.unexportObject(registry, true);
      }
      catch (NoSuchObjectException notCreatedHere)
      {
        // a registry that another process runs stays up
      }
    }
  }

  public void createLogService(LogConfig logConfig) throws Exception
  {
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    //construct the service and initialize the LogServiceMXBean
    LogService logService = new LogService();
    if (logConfig != null)
    {
      logService.configure(logConfig);
    }
    //register
    ObjectName mbeanName = new ObjectName(LogService.class.getName() + TEXT[9]);
    mbs.registerMBean(logService, mbeanName);
  }

  public void destroyLogService() throws Exception
  {
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    //unregister
    ObjectName mbeanName = new ObjectName(LogService.class.getName() + TEXT[8]);
    LogService.getLogServiceMXBean().stop();
    mbs.unregisterMBean(mbeanName);
  }

  public static JMXConnector getJMXConnector()
  {
    try
    {
      JMXServiceURL url = createServiceUrl();
      Map<String, Object> env = new HashMap<String, Object>();
      env.put(TEXT[10], new AGSAuthenticator(false).getCredentials());
      env.put(TEXT[11], new Long(10000));
      return JMXConnectorFactory.connect(url, env);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  private static JMXServiceURL createServiceUrl() throws Exception
  {
    return new JMXServiceURL(TEXT[12]);
  }

  private static int readRmiPort() throws Exception
  {
    Properties rmiProps = RMIUtil.readRMIProperties();
    String rmiPortStr = null;
    if (rmiProps.containsKey(TEXT[3]))
    {
      rmiPortStr = rmiProps.getProperty(TEXT[4]);
    }
    else
    {
      throw new Exception(TEXT[2]);
    }

    return new Integer(rmiPortStr);
  }

  private void initRegistry(int rmiPort) throws Exception
  {

    try
    {
      registry = LocateRegistry.getRegistry(rmiPort);
      registry.list(); // This call will throw an exception
      // if the registry does not exist
      // with the port we are accessing.
    }
    catch (RemoteException e)
    {
      // No valid registry at that port.
      registry = LocateRegistry.createRegistry(rmiPort);
    }
  }

  private static int findAvailablePort() throws Exception
  {
    int rmiPort = DEFAULT_PORT;
    boolean doWrite = false;

    // read properties, if it does not exist, use default
    // port
    Properties rmiProps = RMIUtil.readRMIProperties();
    if (rmiProps.containsKey(TEXT[6]))
    {
      rmiPort = new Integer(rmiProps.getProperty(TEXT[7]));
    }
    else
    { // property does not exist, default port was used,
      // then write to property
      rmiPort = DEFAULT_PORT;
      doWrite = true;
    }

    // check if port is open, if not open increment and try port again, until open port
    // is found
    while (!IPUtil.isPortAvailable(rmiPort))
    {
      rmiPort++;
      doWrite = true;
    }

    // write port to file for future reference.
    if (doWrite)
    {
      RMIUtil.writePortToRMIProperties(TEXT[5], rmiPort);
    }

    return rmiPort;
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
}
