/*
 * Reports on and opens the settings that decide whether the app may keep working in the
 * background. The device manufacturer is reduced to a family key, which picks both a readable
 * guide and a list of vendor settings activities to try. info bundles the current state into a
 * JSON string. open moves from vendor screens to generic Android screens until one starts.
 * openDoze handles the separate Android battery-optimization exemption.
 */
package mh.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Locale;

public final class PowerSettings {
  /**
   * The checks are case-insensitive substring tests run in order, so the first matching branch
   * wins; null or unmatched input falls back to android.
   */
  static String family(String raw) {
    final String man = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
    if (man.contains("xiaomi") || man.contains("redmi") || man.contains("poco")) return "xiaomi";
    if (man.contains("huawei")) return "huawei";
    if (man.contains("honor")) return "honor";
    if (man.contains("oppo") || man.contains("realme") || man.contains("oneplus")) return "oppo";
    if (man.contains("vivo") || man.contains("iqoo")) return "vivo";
    if (man.contains("samsung")) return "samsung";
    if (man.contains("meizu")) return "meizu";
    return "android";
  }

  public static String info() {
    final String pkg = Kernel.context().getPackageName();
    final String man = Build.MANUFACTURER;
    boolean exempt = false;
    try {
      // The exemption query exists only from API 23; below that, or if the service call throws,
      // dozeExempt stays false.
      if (Build.VERSION.SDK_INT >= 23) {
        exempt = ((PowerManager) Kernel.context().getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(pkg);
      }
    } catch (RuntimeException ignored) { }
    // host is true whenever the package name differs from the fixed name compared here.
    return Js.obj("package", pkg, "manufacturer", man, "family", family(man), "dozeExempt", exempt,
        "host", !"com.mhyy.tts".equals(pkg), "guide", guide(family(man))).toString();
  }

  static String guide(String family) {
    if ("xiaomi".equals(family)) return "应用信息 → 省电策略（或应用智能省电）→ 无限制；部分 MIUI/HyperOS 版本在 电池 → 应用省电 中按应用选择。可另检查自启动。";
    if ("huawei".equals(family) || "honor".equals(family)) return "设置 → 应用和服务 → 应用启动管理 → 当前应用，关闭自动管理，按需允许后台活动/关联启动/自启动。不同版本路径可能变化。";
    if ("oppo".equals(family)) return "应用信息 → 耗电管理（或电池使用情况）→ 允许后台活动；部分 ColorOS/realme UI/OxygenOS 版本还需检查自启动。";
    if ("vivo".equals(family)) return "设置 → 电池 → 后台耗电管理 → 当前应用 → 允许后台高耗电；部分 OriginOS 版本在应用信息中。";
    if ("samsung".equals(family)) return "应用信息 → 电池 → 不受限制；如仍被限制，再检查 电池 → 后台使用限制，移出休眠应用。";
    if ("meizu".equals(family)) return "应用信息/手机管家 → 电量管理 → 当前应用 → 允许后台运行；Flyme 版本不同，入口名称可能变化。";
    return "应用信息 → 电池/应用电池用量 → 不受限制或允许后台活动。Android 电池优化豁免与厂商后台管理不是同一项设置。";
  }

  /**
   * Each row is a package name and an activity class for an explicit component. Some families list
   * two candidates, which are tried in order, and other families get an empty array so open goes
   * straight to the generic screens.
   */
  static String[][] components(String family) {
    if ("xiaomi".equals(family)) return new String[][]{{"com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"}};
    if ("huawei".equals(family)) return new String[][]{{"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"}};
    if ("honor".equals(family)) return new String[][]{{"com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"}, {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"}};
    if ("oppo".equals(family)) return new String[][]{{"com.oplus.battery", "com.oplus.powermanager.fuelgaue.PowerControlActivity"}, {"com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerControlActivity"}};
    return new String[0][];
  }

  /**
   * A launch counts as a success once startActivity returns; a missing activity or a refused start
   * surfaces as a runtime exception and yields false.
   */
  private static boolean launch(Activity activity, Intent intent) {
    try { activity.startActivity(intent); return true; } catch (RuntimeException ignored) { }
    return false;
  }

  public static String open(Activity activity) {
    final String pkg = activity.getPackageName();
    final String family = family(Build.MANUFACTURER);
    String label = "梦幻语音";
    // If loading the label throws, the fixed default label is kept.
    try { label = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString(); }
    catch (RuntimeException ignored) { }
    for (String[] item : components(family)) {
      final Intent intent = new Intent().setComponent(new ComponentName(item[0], item[1]));
      // The package and label are sent under several extra keys so that whichever key a vendor
      // screen reads is filled.
      intent.putExtra("package_name", pkg); intent.putExtra("package_label", label);
      intent.putExtra("pkgName", pkg); intent.putExtra("packageName", pkg); intent.putExtra("app_name", label);
      if (launch(activity, intent)) return Js.obj("opened", true, "route", "vendor", "message", "已打开厂商应用设置；请手动选择允许后台/无限制，不能由跳转判定授权成功。").toString();
    }
    // The route order is vendor, then the per-app battery screen, then app details; manual means
    // nothing could be started. opened never confirms that a setting was changed.
    if (launch(activity, new Intent("android.settings.APP_BATTERY_SETTINGS", Uri.parse("package:" + pkg)))) {
      return Js.obj("opened", true, "route", "appBattery", "message", "已打开当前应用的电池设置，请按本机选项调整。").toString();
    }
    final boolean opened = launch(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg)));
    return Js.obj("opened", opened, "route", opened ? "appDetails" : "manual", "message", opened ? "本系统不能直达后台策略，已打开应用信息；请按页面中的品牌指引进入。" : "无法自动打开，请按品牌指引手动设置。").toString();
  }

  /**
   * Returns a plain message rather than JSON; a runtime exception from the query or the launch
   * falls through to the last message.
   */
  public static String openDoze(Activity activity) {
    final String pkg = activity.getPackageName();
    if (Build.VERSION.SDK_INT < 23) return "此系统没有 Android Doze 优化设置";
    try {
      if (((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(pkg)) {
        return "Android 电池优化已豁免；厂商无限制设置仍需另外确认";
      }
      // This opens the system dialog that asks the user to exempt the app; the user's choice is
      // not observed here.
      if (launch(activity, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + pkg)))) {
        return "请在系统窗口决定是否允许；此项不等同于厂商无限制";
      }
    } catch (RuntimeException ignored) {}
    return "此系统不允许直接申请，请使用本应用电池设置入口手动调整";
  }
}
