/*
 * Checks API configuration records before a save and cancels the save with a tip when a rule
 * fails. On every save, each non-blank row of the parameter entry must have both a name and a
 * value. For the record numbered KDGJ, the URL must equal one fixed value, and a parameter named
 * mobile must carry a value matching the phone pattern. Several tips can be shown for one save.
 */
package kd.data.idi.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class IDIApiConfigFormPlugin extends AbstractFormPlugin {
    private final static String KEY_PARAM_ENTRY_ENTITY = "paramentryentity";
    private final static String KEY_PARAM_NAME = "paramname";
    private final static String KEY_PARAM_TYPE = "paramtype";
    private final static String KEY_PARAM_DESC = "paramdesc";

    /**
     * 快递API（KDGJ）在保存时需要做一些校验提示
     */
    private final static String OPERATION_SAVE = "save";
    private final static String KEY_PARAM_NUMBER = "number";
    private final static String KEY_VALUE_KDGJ = "KDGJ";
    /**
     * KDGJ records must use exactly this URL; the check is an exact string match, so any
     * difference in case or a trailing slash fails it.
     */
    private final static String KEY_VALUE_KDGJURL = "https://b.kuaidi100.com";
    private final static String KEY_PARAM_URL = "url";
    private final static String KEY_VALUE_MOBILE = "mobile";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // Other operations pass without checks; the key comparison ignores case.
        if (OPERATION_SAVE.equalsIgnoreCase(operateKey)) {
            String number = (String) this.getModel().getValue(KEY_PARAM_NUMBER);
            boolean isKuaidi = KEY_VALUE_KDGJ.equals(number);
            // The URL check runs first and returns at once, so a record with the wrong URL gets no
            // row or mobile tips.
            if (isKuaidi && !KEY_VALUE_KDGJURL.equals(this.getModel().getValue(KEY_PARAM_URL))) {
                args.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("API配置中URL配置错误。", "IDIApiConfigFormPlugin_1",
                                "data-idi-formplugin"));
                return;
            }
            int rowCount = this.getModel().getEntryRowCount(KEY_PARAM_ENTRY_ENTITY);
            boolean hasMobile = false;
            boolean isMobile = false;
            // Rows are walked from last to first, so tips come bottom row first and the mobile row
            // that counts is the lowest one named mobile. i + 1 gives the row number counted from
            // 1.
            for (int i = rowCount - 1; i >= 0; i--) {
                String paramName = (String) this.getModel().getValue(KEY_PARAM_NAME, i);
                String paramValue = (String) this.getModel().getValue(KEY_PARAM_TYPE, i);
                String paramDesc = (String) this.getModel().getValue(KEY_PARAM_DESC, i);
                // A row with name, value and description all empty is skipped, while a row with
                // only a description still goes through the checks below.
                if (StringUtils.isEmpty(paramName)
                        && StringUtils.isEmpty(paramValue)
                        && StringUtils.isEmpty(paramDesc)) {
                    continue;
                }
                // Once a row named mobile is seen, later rows no longer change hasMobile or
                // isMobile; only that row's value is checked.
                if (isKuaidi && !hasMobile) {
                    hasMobile = KEY_VALUE_MOBILE.equals(paramName);
                    if (StringUtils.isNotEmpty(paramValue) && hasMobile) {
                        // The paramtype field holds the parameter value, as the messages call it
                        // 参数值. The pattern asks for 11 characters: a listed 3-character prefix and 8
                        // digits, e.g. 13812345678 is 138 plus 12345678.
                        String mobileRegex =
                                "^((13[0-9])|(14[5679])|(15[0-35-9])|(16[56])|(17[0-9])|(18[0-9])|(19[189]))\\d{8}$";
                        isMobile = paramValue.matches(mobileRegex);
                    }
                }
                String paramMessage = ResManager.loadKDString("“参数信息”",
                        "IDIApiConfigFormPlugin_3", "data-idi-formplugin");
                String paramNameMessage = ResManager.loadKDString("“参数名”",
                        "IDIApiConfigFormPlugin_4", "data-idi-formplugin");
                String paramValueMessage = ResManager.loadKDString("“参数值”",
                        "IDIApiConfigFormPlugin_5", "data-idi-formplugin");
                String paramNameAndValueMessage = String.format(ResManager.loadKDString(
                                "%1$s和%2$s", "IDIApiConfigFormPlugin_6",
                                "data-idi-formplugin"), paramNameMessage,
                        paramValueMessage);
                // A missing name cancels the save. The tip names both fields when the value is
                // empty too, and only the name otherwise; e.g. row 3 with only a description gives
                // a tip for row 3 naming name and value.
                if (StringUtils.isEmpty(paramName)) {
                    args.setCancel(true);
                    if (StringUtils.isEmpty(paramValue)) {
                        this.getView()
                                .showTipNotification(String.format(
                                        ResManager.loadKDString("请填写%1$s第%2$d行:%3$s。",
                                                "IDIApiConfigFormPlugin_0",
                                                "data-idi-formplugin"), paramMessage, i + 1,
                                        paramNameAndValueMessage));
                    } else {
                        this.getView()
                                .showTipNotification(String.format(
                                        ResManager.loadKDString("请填写%1$s第%2$d行:%3$s。",
                                                "IDIApiConfigFormPlugin_0",
                                                "data-idi-formplugin"), paramMessage, i + 1,
                                        paramNameMessage));
                    }
                } else if (StringUtils.isEmpty(paramValue)) {
                    // Name present but value empty: the tip names only the value.
                    args.setCancel(true);
                    this.getView()
                            .showTipNotification(String.format(
                                    ResManager.loadKDString("请填写%1$s第%2$d行:%3$s。",
                                            "IDIApiConfigFormPlugin_0",
                                            "data-idi-formplugin"), paramMessage, i + 1,
                                    paramValueMessage));
                }
            }
            // Fails when no row is named mobile, or that row's value is empty or does not match
            // the pattern. Since isMobile can only be true when hasMobile is, the whole test
            // amounts to !isMobile. It runs even after row tips, so another tip may follow.
            if (isKuaidi && (!hasMobile || (hasMobile && !isMobile))) {
                args.setCancel(true);
                this.getView()
                        .showTipNotification(ResManager.loadKDString("检查API配置中参数名是否为“mobile”，参数值是否为注册手机号。",
                                "IDIApiConfigFormPlugin_2",
                                "data-idi-formplugin"));
            }
        }
    }
}
