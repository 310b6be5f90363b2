package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.form.FormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.runner.Runner;

/**
 * Opens forms as the platform does, through the stand-in's runner, on the sample bills
 * idi_saleorder (source) and idi_saleout (target).
 */
abstract class FormTestSupport {
    protected final List<String> out = new ArrayList<>();
    private final Runner runner = new Runner();

    @BeforeEach
    void loadSampleBills() throws Exception {
        FormView.OUT = out::add;
        for (String entity : new String[]{"idi_customer", "idi_material", "idi_tag", "idi_saleorder", "idi_saleout"}) {
            runner.run("entity stubs/data/" + entity + ".json");
        }
        out.clear();
    }

    /** Runs the user's commands; gives the form opened first. */
    protected FormView run(String... commands) {
        try {
            for (String command : commands) {
                runner.run(command);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return runner.getRoot();
    }

    protected FormView top() {
        return runner.getRoot().top();
    }

    /** The JSON a form returned, parsed into the given type. */
    protected static <T> T returned(FormView form, Class<T> type) {
        return JSON.parseObject((String) form.getReturnData(), type);
    }

    /** Compare type ids of the first grid column with that field name, or null. */
    protected static List<String> compareTypes(FormView form, String fieldName) {
        FilterGrid grid = form.getControl("filtergridap");
        for (Map<String, Object> column : grid.getFilterColumns()) {
            if (fieldName.equals(column.get("fieldName"))) {
                List<String> ids = new ArrayList<>();
                for (Object type : (List<?>) column.get("compareTypes")) {
                    ids.add(FilterGrid.compareTypeId(type));
                }
                return ids;
            }
        }
        return null;
    }

    protected static List<Object> column(FormView form, String entry, String field) {
        List<Object> values = new ArrayList<>();
        form.getModel().getEntryEntity(entry).forEach(row -> values.add(row.get(field)));
        return values;
    }
}
