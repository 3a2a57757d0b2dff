/* Stand-in for the host: a CRONTASKINSTANCE record. */
package psdi.app.system;

import psdi.mbo.Mbo;

public class CrontaskInstance extends Mbo implements CrontaskInstanceRemote
{
}
