/*
 * Opens a new form from the form view held by a named variable, using a config map. exec checks
 * that the variable holds a view. showForm then reads the parameter type, open type, form number,
 * caption and a JSON parameter string from the config. The parameter type picks a show-parameter
 * class, which is instantiated, given the form id, open style and custom params, and passed to the
 * view's showForm. An unknown parameter type returns without opening anything.
 */
package kd.bos.kflow.core.action.page;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.IFlowValue;
import kd.bos.kflow.api.IVariable;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.core.action.AbstractAction;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.util.TypesContainer;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.report.ReportShowParameter;

public class OpenForm extends AbstractAction {

    private final String variableName;
    /**
     * Keys read: parametertype, opentype, formname, caption and parameter. The constructor
     * requires the map to be non-null and non-empty.
     */
    private final Map<String, Object> config;

    public OpenForm(final String variableName, final Map<String, Object> config) {
        checkConfig(config);
        this.variableName = variableName;
        this.config = config;
    }

    @Override
    public void exec(IContext context) throws Exception {
        IVariable variable = context.getVariable(variableName);
        if (variable == null) {
            throw new KFlowException(ErrorCode.OpenForm, getId(), getName(), String.format("variable [%s] is null.", variableName));
        }
        IFlowValue flowValue = variable.getValue();
        Object value = flowValue.getValue();
        if (value instanceof IFormView) {
            showForm((IFormView) value);
        } else {
            throw new KFlowException(ErrorCode.OpenForm, getId(), getName(), String.format("variable [%s] with type [%s] is not supported.", variableName, flowValue.getRealType() == null ? null : flowValue.getRealType().getName()));
        }
    }

    private void showForm(IFormView value) {
        String modelType = (String) config.get("parametertype");
        String openType = (String) config.get("opentype");
        String number = (String) config.get("formname");
        Class<?> parameterClass = getParameterTypes().get(modelType);
        // A missing parametertype also returns here, so the switch below never sees null.
        if (parameterClass == null) return;
        FormShowParameter showParameter = (FormShowParameter) TypesContainer.createInstance(parameterClass);
        OpenStyle openStyle = new OpenStyle();
        if (openType != null) {
            // opentype must match a ShowType constant name exactly; otherwise valueOf throws
            // IllegalArgumentException.
            openStyle.setShowType(ShowType.valueOf(openType));
        }
        // List types take the number as the bill form id; desktop form, bill and base types take
        // it as the form id. Types with no case here get no id from this switch.
        switch (modelType) {
            case "ListShowParameter":
                ((ListShowParameter) showParameter).setBillFormId(number);
                break;
            case "FormShowParameter":
            case "BillShowParameter":
            case "BaseShowParameter":
                showParameter.setFormId(number);
                break;
            case "MobileFormShowParameter":
                StringBuilder mobNumber = new StringBuilder();
                // The mobile form id is the number with "_mob" appended, e.g. "x" becomes "x_mob".
                mobNumber.append(number).append("_mob");
                showParameter.setFormId(mobNumber.toString());
                break;
            case "MobileListShowParameter":
                ((ListShowParameter) showParameter).setBillFormId(number);
                break;
        }
        showParameter.setOpenStyle(openStyle);

        //单据界面打开模式
        if ("Modal".equals(openType)) {
            showParameter.getOpenStyle().setTargetKey("");
        } else if ("MainNewTabPage".equals(openType)) {
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
        }
        if (config.get("caption") != null) {
            showParameter.setCaption((String) config.get("caption"));
        }

        Map<?, ?> mapParams = new HashMap<>();
        String params = (String) config.get("parameter");
        // A blank or missing parameter leaves an empty map. Otherwise the string is parsed as JSON
        // into a Map, which is stored as the custom param "params".
        if (StringUtils.isNotBlank(config.get("parameter"))) {
            mapParams = SerializationUtils.fromJsonString(params, Map.class);
        }
        // 自定义参数
        showParameter.setCustomParam("params", mapParams);

        value.showForm(showParameter);
    }

    /**
     * Appends "_mob" to the number only when the cached form config's model type is "bill".
     */
    private String convertMobileBillNumber(String number) {

        FormConfig formConfig = FormMetadataCache.getFormConfig(number);
        if ("bill".equals(formConfig.getModelType())) {
            return number + "_mob";
        }
        return number;
    }

    /**
     * Maps parametertype values to show-parameter classes, building a fresh map on each call.
     * "MobileListShowParameter" and "mobiletreelist" both map to the same class.
     */
    private Map<String, Class<?>> getParameterTypes() {
        Map<String, Class<?>> ptypes = new HashMap<>(16);
        //1.桌面端
        ptypes.put("FormShowParameter", FormShowParameter.class);
        ptypes.put("BillShowParameter", BillShowParameter.class);
        ptypes.put("BaseShowParameter", BaseShowParameter.class);
        ptypes.put("ListShowParameter", ListShowParameter.class);
        ptypes.put("ReportShowParameter", ReportShowParameter.class);
        ptypes.put("ParameterShowParameter", ParameterShowParameter.class);
        //2.移动端
        ptypes.put("mobilebase", MobileBaseShowParameter.class);
        ptypes.put("mobilebill", MobileBillShowParameter.class);
        ptypes.put("MobileFormShowParameter", MobileFormShowParameter.class);
        ptypes.put("MobileListShowParameter", MobileListShowParameter.class);
        ptypes.put("mobiletreelist", MobileListShowParameter.class);
        return ptypes;
    }

    /**
     * Rejects a null or empty config with the OpenForm error code.
     */
    private void checkConfig(Map<String, Object> openConfig) {
        if (openConfig == null) {
            throw new KFlowException(ErrorCode.OpenForm, getId(), getName(), "openConfig can not be null.");
        }
        if (openConfig.size() == 0) {
            throw new KFlowException(ErrorCode.OpenForm, getId(), getName(), "openConfig value can not be null.");
        }
    }

    @Override
    public String getNodeType() {
        return "OpenForm";
    }
}
