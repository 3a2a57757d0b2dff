/* Stand-in for the host: a cron task instance. */
package psdi.app.system;

import psdi.mbo.MboRemote;

public interface CrontaskInstanceRemote extends MboRemote
{
}
