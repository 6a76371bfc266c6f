/*
 * Declares the services alert screens call for lookups and UI helpers: alert categories and types,
 * users and groups, an entity loader, script path browsing, SNMP status, a criteria panel, alert
 * associations, integer mapping tables and an alert-rule tree root.
 */
package telnerex.cte.alert.model;

import telnerex.cte.alert.AbstractAlertCritPanel;
import telnerex.cte.common.ui.NetBrowsePath;
import telnerex.cte.component.tree.AlertMultiStateTreeNode;
import telnerex.cte.net.IdNameItem;

import java.util.HashMap;
import java.util.List;

public interface ASO {
    /**
     * Finds one alert type by its category number and its type number together.
     */
    public AlertType getAlertType(int category, int type);
    public IdNameItem[] getAlertCategories();
    public AlertType[] getAlertTypes(int categoryId);

    public AlertType[] getCustomAlertTypes();

    public List loadUsersAndGroups();

    public AlertEntityLoader getEntityLoader();

    public void browseScriptPath(boolean isClient, final Alert currentAlert, final NetBrowsePath path, final String shortTitle);
    public boolean isSNMPInstalled();
    public boolean isSNMPEnabled();
    public AbstractAlertCritPanel getSrmRepPanel(int templateFlag, int adLevel, String filterStr);
    public void setAssociations(Alert alert);
    /**
     * Each map sends an integer key to a list of integers.
     */
    HashMap<Integer, List<Integer>> getClientAppTypeEntitiesMap();
    HashMap<Integer, List<Integer>> getAppGroupTypeMap();
    public AlertMultiStateTreeNode getAlertRuleRootNode(String clientName);

    /**
     * Overload of getAlertTypes(int) that also takes a read-only flag.
     */
    public AlertType[] getAlertTypes(int categoryId, boolean isReadOnly);
}
