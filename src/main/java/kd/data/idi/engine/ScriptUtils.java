/*
 * Maps a script's bill variables to the names of the entries their paths pass through.
 */
package kd.data.idi.engine;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.MainEntityType;

/**
 * 脚本工具
 */
public class ScriptUtils {

    /**
     * 脚本变量路径经过的单据分录标识，如 X_billObj.entryentity.qty 得到 entryentity
     */
    public static Set<String> getEntries(MainEntityType entityType, String script, String[] formIds) {
        Set<String> entries = new LinkedHashSet<>();
        for (String var : ScriptFormIdHandler.extractVariables(script, formIds)) {
            String[] path = var.split("\\.");
            // Index 0 is the formId_billObj head and is skipped; for
            // X_billObj.entryentity.subentryentity.qty, both entry names are kept when the type
            // knows them, and the main entity's own name never is.
            for (int i = 1; i < path.length; i++) {
                if (!path[i].equals(entityType.getName()) && entityType.getAllEntities().containsKey(path[i])) {
                    entries.add(path[i]);
                }
            }
        }
        return entries;
    }
}
