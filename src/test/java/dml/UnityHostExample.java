/*
 * Runs a call script against the plug-in. Each line is skipped if blank or starting with "#";
 * otherwise it is echoed, handed to call, and its result or error is printed. After each line the
 * host settles and prints any new log lines tagged Unity or GA. The names map lets a result saved
 * under a name serve later lines as a call target or an argument. Errors do not stop the script;
 * the test fails at the end if any line failed.
 */
package dml;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.android.vending.billing.BillingStore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does what a game does with the plug-in: launches OverrideActivity, then makes the calls of a
 * script, one a line, "Class.method|arg|arg" or "name = Class.method|arg", as C# scripts call the
 * static bridges. Run it with: mvn -B test -Dtest=UnityHostExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
  /**
   * Groups: 1 is an optional name to store the result under, 2 a class or stored name, 3 the
   * method, 4 the rest starting at "|" or empty. For example "tm = TM.openContainer|GTM-X" gives
   * tm, TM, openContainer and "|GTM-X".
   */
  static final Pattern CALL = Pattern.compile("(?:(\\w+)\\s*=\\s*)?(\\w+)\\.(\\w+)((?:\\|.*)?)");

  /**
   * Results stored by assigned name, looked up both as call targets and as arguments.
   */
  final Map<String, Object> names = new HashMap<String, Object>();
  /**
   * Index of the first log item not yet shown, kept across lines so each line prints only the logs
   * it added.
   */
  int printed = 0;

  @Test
  public void run() throws Exception
  {
    // On a device the Play Store serves the billing service's bind; here the host hands it the
    // store stand-in, which sells nothing until told to.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
      new ComponentName("com.android.vending", "BillingStore"), new BillingStore(RuntimeEnvironment.getApplication()));
    GameHost.start();
    int errors = 0;
    // The script path comes from the system property calls, defaulting to example/calls.txt under
    // the working directory.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt"))))
    {
      line = line.trim();
      if (line.length() == 0 || line.startsWith("#"))
        continue;
      System.out.println("> " + line);
      try
      {
        Object result = call(line);
        System.out.println("  = " + result);
      }
      catch (Exception e)
      {
        // Reflection wraps an exception thrown by the called method in InvocationTargetException;
        // printing the cause shows the method's own error.
        Throwable cause = (e instanceof InvocationTargetException) ? e.getCause() : e;
        System.out.println("  error: " + cause);
        errors++;
      }
      GameHost.settle();
      List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
      for (; printed < logs.size(); printed++)
      {
        ShadowLog.LogItem item = logs.get(printed);
        if (item.tag.equals("Unity") || item.tag.equals("GA"))
          System.out.println("  " + item.tag + " " + item.msg);
      }
    }
    // The test fails only after every line has run, so one bad call does not hide the later ones.
    if (errors > 0)
      throw new AssertionError(errors + " call(s) failed");
  }

  Object call(String line) throws Exception
  {
    Matcher m = CALL.matcher(line);
    if (!m.matches())
      throw new IllegalArgumentException("not a call: " + line);
    // A limit of -1 keeps trailing empty arguments: "|a|" gives ["a", ""], while no "|" gives zero
    // arguments.
    String[] args = m.group(4).isEmpty() ? new String[0] : m.group(4).substring(1).split("\\|", -1);
    Object target = names.get(m.group(2));
    // A stored name takes precedence over a dml class of the same name; for a class the target
    // stays null, which suits static methods.
    Class<?> type = (target != null) ? target.getClass() : Class.forName("dml." + m.group(2));
    // The first public method with the right name and argument count is taken; among overloads of
    // equal count the choice follows getMethods order.
    for (Method method : type.getMethods())
    {
      if (method.getName().equals(m.group(3)) && method.getParameterTypes().length == args.length)
      {
        Class<?>[] params = method.getParameterTypes();
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++)
        {
          values[i] = convert(args[i], params[i]);
        }
        Object result = method.invoke(target, values);
        if (m.group(1) != null)
          names.put(m.group(1), result);
        return result;
      }
    }
    throw new NoSuchMethodException(type.getName() + "." + m.group(3) + " with " + args.length + " argument(s)");
  }

  /**
   * Converts a script argument to a parameter type. Primitives are parsed, and a bad number
   * throws, which counts as a failed line. For any other non-String parameter, an argument equal
   * to a stored name becomes that object. Otherwise the raw string is passed.
   */
  Object convert(String arg, Class<?> type)
  {
    if (type == int.class) return Integer.parseInt(arg);
    if (type == long.class) return Long.parseLong(arg);
    if (type == double.class) return Double.parseDouble(arg);
    if (type == boolean.class) return Boolean.parseBoolean(arg);
    if (type != String.class && names.containsKey(arg)) return names.get(arg);
    return arg;
  }
}
