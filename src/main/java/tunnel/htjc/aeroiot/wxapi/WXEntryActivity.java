/*
 * Defines an empty activity whose entire behaviour is inherited from AbsWXCallbackActivity.
 */
package tunnel.htjc.aeroiot.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
