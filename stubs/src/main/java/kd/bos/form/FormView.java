// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.form;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

/**
 * An open form. Its form file (forms/FORMID.json on the class path: plugin, fields, entries,
 * controls, operations) gives plugin and layout; a form id without a file opens blank. What the
 * user would see (notifications, confirms, opened forms, returned data, closes) goes to OUT.
 */
public class FormView implements IFormView {
    public static Consumer<String> OUT = System.out::println;

    private final FormShowParameter parameter;
    private final JSONObject meta;
    private final AbstractFormDataModel model;
    private final AbstractFormPlugin plugin;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Set<String> hidden = new TreeSet<>();
    private final Set<String> disabled = new TreeSet<>();
    private final Set<String> clickKeys = new HashSet<>();
    private final Set<String> itemClickKeys = new HashSet<>();
    private final PageCache pageCache = new PageCache();
    private final List<String> notifications = new ArrayList<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private FormView child;
    private Object returnData;
    private boolean closed;
    private ConfirmCallBackListener confirmListener;
    private String confirmValue;

    private FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        this.meta = readForm(parameter.getFormId());
        this.meta.put("number", parameter.getFormId());
        MainEntityType type = EntityMetadataCache.parse(meta);
        this.model = new AbstractFormDataModel(type, this::propertyChanged) {
        };
        this.plugin = createPlugin(meta.getString("plugin"));
        services.put(ITimeService.class, new ITimeService() {
        });
        services.put(IUserService.class, new IUserService() {
        });
    }

    /** Opens a form as its parent would: the custom params arrive after a JSON round trip. */
    public static FormView open(FormShowParameter parameter) {
        parameter.setCustomParams(JSON.parseObject(JSON.toJSONString(parameter.getCustomParams())));
        OUT.accept("open " + parameter.getFormId() + " " + JSON.toJSONString(parameter.getCustomParams()));
        FormView view = new FormView(parameter);
        EventObject e = new EventObject(view);
        view.model.beginInit();
        if (view.plugin != null) {
            view.plugin.initialize();
            view.plugin.registerListener(e);
            view.plugin.afterCreateNewData(e);
        }
        view.model.endInit();
        if (view.plugin != null) {
            view.plugin.afterBindData(e);
        }
        return view;
    }

    private static JSONObject readForm(String formId) {
        try (InputStream in = FormView.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                return new JSONObject();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            return JSON.parseObject(bytes.toString("UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private AbstractFormPlugin createPlugin(String className) {
        if (className == null) {
            return null;
        }
        try {
            AbstractFormPlugin created = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            created.setView(this);
            return created;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plugin " + className, e);
        }
    }

    private void propertyChanged(PropertyChangedArgs args) {
        if (plugin != null) {
            plugin.propertyChanged(args);
        }
    }

    public AbstractFormDataModel getModel() {
        return model;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public PageCache getPageCache() {
        return pageCache;
    }

    /** The form the user is at: this one, or the open child it has opened, to the deepest. */
    public FormView top() {
        return child == null || child.closed ? this : child.top();
    }

    public FormView getChild() {
        return child;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isVisible(String key) {
        return !hidden.contains(key);
    }

    public boolean isEnabled(String key, int row) {
        return !disabled.contains(key + "@" + row);
    }

    public void addClickListeners(String... keys) {
        Collections.addAll(clickKeys, keys);
    }

    public void addItemClickListeners(String... keys) {
        Collections.addAll(itemClickKeys, keys);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        JSONArray controlDefs = meta.getJSONArray("controls");
        for (int i = 0; controlDefs != null && i < controlDefs.size(); i++) {
            JSONObject def = controlDefs.getJSONObject(i);
            if (key.equals(def.getString("key")) && "filtergrid".equals(def.getString("type"))) {
                return new FilterGrid(key, this);
            }
        }
        if (model.getDataEntityType().getAllEntities().containsKey(key)) {
            return new EntryGrid(key, this);
        }
        JSONObject field = fieldDef(meta, key);
        String kind = field == null ? "" : field.getString("type");
        if ("combo".equals(kind)) {
            ComboEdit combo = new ComboEdit(key, this);
            JSONArray items = field.getJSONArray("items");
            for (int i = 0; items != null && i < items.size(); i++) {
                ComboItem item = new ComboItem();
                item.setValue(items.getJSONObject(i).getString("value"));
                item.setCaption(new LocaleString(items.getJSONObject(i).getString("caption")));
                combo.getComboItems().add(item);
            }
            return combo;
        }
        if ("basedata".equals(kind) || "billtype".equals(kind)) {
            return new BasedataEdit(key, this);
        }
        return new Control(key, this);
    }

    private static JSONObject fieldDef(JSONObject entity, String key) {
        for (String part : new String[]{"fields", "entries"}) {
            JSONArray defs = entity.getJSONArray(part);
            for (int i = 0; defs != null && i < defs.size(); i++) {
                JSONObject def = defs.getJSONObject(i);
                JSONObject found = "fields".equals(part) ? (key.equals(def.getString("key")) ? def : null)
                        : fieldDef(def, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            if (visible) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            if (enable) {
                disabled.remove(key + "@" + row);
            } else {
                disabled.add(key + "@" + row);
            }
        }
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
        OUT.accept("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
        OUT.accept("error: " + message);
    }

    /**
     * The detail, message box options, confirm type and button captions are ignored in this stub,
     * which only records the listener and the custom value and prints the message; the platform
     * shows them in the confirm box it opens.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue) {
        confirmListener = listener;
        confirmValue = customValue;
        OUT.accept("confirm: " + message);
    }

    /** The form, this one or an open child of it, whose confirm waits for the user. */
    public FormView confirming() {
        FormView found = confirmListener != null ? this : null;
        FormView deeper = child == null || child.closed ? null : child.confirming();
        return deeper != null ? deeper : found;
    }

    /** The user answers the confirm this form shows. */
    public void answerConfirm(boolean yes) {
        ConfirmCallBackListener listener = confirmListener;
        confirmListener = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(),
                yes ? MessageBoxResult.Yes : MessageBoxResult.No, confirmValue));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        child = open(parameter);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        OUT.accept("return " + (data instanceof String ? data : JSON.toJSONString(data)));
    }

    @Override
    public void close() {
        closed = true;
        OUT.accept("close " + parameter.getFormId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    @Override
    public void updateView(String key) {
        // the stand-in has no screen to refresh: dump reads the model
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    /** The user clicks a control; only keys the plugin registered reach it. */
    public void click(String key) {
        if (plugin != null && clickKeys.contains(key)) {
            plugin.click(new EventObject(getControl(key)));
        } else {
            OUT.accept("click " + key + ": nothing listens");
        }
    }

    public void itemClick(String toolbar, String item) {
        if (plugin != null && itemClickKeys.contains(toolbar)) {
            plugin.itemClick(new ItemClickEvent(getControl(toolbar), item));
        } else {
            OUT.accept("item " + toolbar + ": nothing listens");
        }
    }

    /** beforeDoOperation, then, unless cancelled, the operation itself. */
    public void doOperation(String key) {
        JSONObject def = new JSONObject();
        JSONArray ops = meta.getJSONArray("operations");
        for (int i = 0; ops != null && i < ops.size(); i++) {
            if (key.equals(ops.getJSONObject(i).getString("key"))) {
                def = ops.getJSONObject(i);
            }
        }
        String type = def.containsKey("type") ? def.getString("type") : key;
        String entry = def.getString("entry");
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(key, type, entry));
        if (plugin != null) {
            plugin.beforeDoOperation(args);
        }
        if (args.isCancel()) {
            OUT.accept("cancelled " + key);
            return;
        }
        if ("newentry".equals(type)) {
            model.createNewEntryRow(entry);
        } else if ("copyentryrow".equals(type)) {
            model.copyEntryRow(entry);
        }
        OUT.accept("done " + key);
    }

    /** F7 on a basedata field: what may be picked, after the listeners added their filters. */
    public List<String> f7(String key) {
        DynamicProperty prop = model.prop(key);
        BasedataEdit edit = getControl(key);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, prop);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        List<String> items = new ArrayList<>();
        if ("billtype".equals(((BasedataProp) prop).getBaseEntityId())) {
            for (MainEntityType bill : EntityMetadataCache.getBillTypes()) {
                DynamicObject obj = new DynamicObject();
                obj.set("id", bill.getName());
                boolean pass = true;
                for (QFilter filter : event.getCustomQFilters()) {
                    pass &= filter.test(obj);
                }
                if (pass) {
                    items.add(bill.getName());
                }
            }
        }
        return items;
    }

    /** Fields, entry rows, hidden and disabled keys, combo items and grid columns. */
    public void dump() {
        OUT.accept("form " + parameter.getFormId());
        OUT.accept("  fields " + JSON.toJSONString(show(model.getDataEntity().getValues())));
        for (String entry : model.getDataEntityType().getAllEntities().keySet()) {
            if (!entry.equals(parameter.getFormId())) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : model.getEntryEntity(entry)) {
                    rows.add(show(row.getValues()));
                }
                OUT.accept("  entry " + entry + " current " + model.getEntryCurrentRowIndex(entry) + " " + JSON.toJSONString(rows));
            }
        }
        OUT.accept("  hidden " + hidden);
        OUT.accept("  disabled " + disabled);
        for (Control control : controls.values()) {
            if (control instanceof ComboEdit) {
                List<String> items = new ArrayList<>();
                for (ComboItem item : ((ComboEdit) control).getComboItems()) {
                    items.add(item.getValue() + "=" + item.getCaption());
                }
                OUT.accept("  combo " + control.getKey() + " " + items);
            } else if (control instanceof FilterGrid) {
                FilterGrid grid = (FilterGrid) control;
                OUT.accept("  grid " + grid.getKey() + " entity " + grid.getEntityNumber());
                for (Map<String, Object> column : grid.getFilterColumns()) {
                    List<String> types = new ArrayList<>();
                    for (Object type : (List<?>) column.get("compareTypes")) {
                        types.add(FilterGrid.compareTypeId(type));
                    }
                    OUT.accept("    column " + column.get("fieldName") + " " + column.get("fieldCaption") + " " + types);
                }
                List<Object> names = new ArrayList<>();
                for (Map<String, Object> column : grid.getFieldColumns()) {
                    names.add(column.get("fieldName"));
                }
                OUT.accept("    field columns " + names);
                OUT.accept("    rows " + JSON.toJSONString(grid.getFilterGridState().getFilterCondition().getFilterRow()));
            } else if (control instanceof EntryGrid) {
                OUT.accept("  selected " + control.getKey() + " " + JSON.toJSONString(((EntryGrid) control).getSelectRows()));
            }
        }
    }

    private static Map<String, Object> show(Map<String, Object> values) {
        Map<String, Object> shown = new LinkedHashMap<>();
        values.forEach((k, v) -> shown.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
        return shown;
    }
}
