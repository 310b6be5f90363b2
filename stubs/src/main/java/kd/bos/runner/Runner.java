// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.runner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;

/**
 * Plays the platform from a script, one command a line ("#" starts a comment):
 * entity FILE | open FORMID {params} | set FIELD VALUE [ROW] | row ENTRY N | select ENTRY N... |
 * click KEY | item TOOLBAR ITEM | op OPERATION | filter GRID [rows JSON] | f7 KEY [FIELD] |
 * confirm yes|no | return DATA | dump. Commands go to the form the user is at.
 */
public class Runner {
    private static final Pattern ROW = Pattern.compile("(.+)\\s+(\\d+)");

    private FormView root;

    public static void main(String[] args) throws Exception {
        Runner runner = new Runner();
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            String command = line.trim();
            if (command.isEmpty() || command.startsWith("#")) {
                continue;
            }
            FormView.OUT.accept("> " + command);
            try {
                runner.run(command);
            } catch (RuntimeException e) {
                FormView.OUT.accept("exception: " + e);
            }
        }
    }

    public FormView getRoot() {
        return root;
    }

    public void run(String command) throws Exception {
        String[] parts = command.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1].trim() : "";
        String[] args = rest.split("\\s+");
        FormView form = root == null ? null : root.top();
        switch (parts[0]) {
            case "entity":
                String json = new String(Files.readAllBytes(Paths.get(rest)), StandardCharsets.UTF_8);
                FormView.OUT.accept("entity " + EntityMetadataCache.register(JSON.parseObject(json)).getName());
                break;
            case "open":
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(args[0]);
                if (args.length > 1) {
                    parameter.setCustomParams(JSON.parseObject(rest.substring(args[0].length()).trim()));
                }
                root = FormView.open(parameter);
                break;
            case "set":
                String field = args[0];
                String value = rest.substring(field.length()).trim();
                Matcher m = ROW.matcher(value);
                if (m.matches()) {
                    int row = Integer.parseInt(m.group(2));
                    String entry = form.getModel().prop(field).getParent().getName();
                    form.getModel().setEntryCurrentRowIndex(entry, row);
                    form.getModel().setValue(field, literal(m.group(1)), row);
                } else {
                    form.getModel().setValue(field, literal(value));
                }
                break;
            case "row":
                form.getModel().setEntryCurrentRowIndex(args[0], Integer.parseInt(args[1]));
                break;
            case "select":
                int[] rows = new int[args.length - 1];
                for (int i = 1; i < args.length; i++) {
                    rows[i - 1] = Integer.parseInt(args[i]);
                }
                ((EntryGrid) form.getControl(args[0])).selectRows(rows);
                break;
            case "click":
                form.click(args[0]);
                break;
            case "item":
                form.itemClick(args[0], args[1]);
                break;
            case "op":
                form.doOperation(args[0]);
                break;
            case "filter":
                String refused = ((FilterGrid) form.getControl(args[0])).setUserRows(
                        filterRows(rest.substring(args[0].length()).trim()));
                if (refused != null) {
                    FormView.OUT.accept("refused: " + refused);
                }
                break;
            case "f7":
                if (args.length > 1) {
                    boolean cancelled = ((FilterGrid) form.getControl(args[0])).f7Click(args[1]);
                    FormView.OUT.accept("f7 " + args[1] + (cancelled ? ": cancelled" : ": opens"));
                } else {
                    FormView.OUT.accept("f7 " + args[0] + ": " + form.f7(args[0]));
                }
                break;
            case "confirm":
                FormView confirming = root.confirming();
                if (confirming == null) {
                    FormView.OUT.accept("no confirm is shown");
                } else {
                    confirming.answerConfirm("yes".equalsIgnoreCase(args[0]));
                }
                break;
            case "return":
                form.returnDataToParent(rest);
                form.close();
                break;
            case "dump":
                form.dump();
                break;
            default:
                FormView.OUT.accept("unknown command: " + parts[0]);
        }
    }

    /** A JSON literal, or else the bare word itself. */
    private static Object literal(String text) {
        try {
            return JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** Rows as JSON objects; a value may be a list of plain values or a single one. */
    public static List<SimpleFilterRow> filterRows(String json) {
        JSONArray rows = json.isEmpty() ? new JSONArray() : JSON.parseArray(json);
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            Object value = row.get("value");
            JSONArray values = value instanceof List ? new JSONArray((List<Object>) value) : new JSONArray();
            if (value != null && !(value instanceof List)) {
                values.add(value);
            }
            for (int j = 0; j < values.size(); j++) {
                if (!(values.get(j) instanceof Map)) {
                    JSONObject wrapped = new JSONObject();
                    wrapped.put("value", values.get(j));
                    values.set(j, wrapped);
                }
            }
            row.put("value", values);
        }
        return rows.toJavaList(SimpleFilterRow.class);
    }
}
