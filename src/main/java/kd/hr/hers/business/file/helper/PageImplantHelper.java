/*
 * Opens a platform list form inside the current view's container panel so that a related bill's
 * records are shown as an embedded list. It passes the related bill id, disables lookup mode and
 * forwards the current form's custom parameters.
 */
package kd.hr.hers.business.file.helper;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

public class PageImplantHelper {

    /**
     * 在页面容器中显示关联列表
     * @param relatedPageName
     * @param view
     */
    public static void showRelatedPageInContainer(String relatedPageName, IFormView view) {

        ListShowParameter listShowParameter = new ListShowParameter();

        // Showing in a container needs a target key, so the panel id set next must name a
        // container on the current form.
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("pageimplantpanel");

        // The list host form stays fixed while the bill form id picks the data. For example,
        // passing a person bill id lists person records inside that panel.
        listShowParameter.setFormId("hr_list");
        listShowParameter.setBillFormId(relatedPageName);
        listShowParameter.setLookUp(false);

        listShowParameter.setCustomParam("type", "list");
        listShowParameter.setCustomParams(view.getFormShowParameter().getCustomParams());

        view.showForm(listShowParameter);


    }
}
