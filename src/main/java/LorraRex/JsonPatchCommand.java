/*
 * Sends a JSON Patch request to an Azure DevOps REST endpoint chosen by the 'procedure' parameter,
 * and reports the outcome as one output row. handleRow builds the URL from settings and request
 * parameters. buildOperations gathers from/op/path/value entries, either from one set of
 * parameters or from the rows of BulkArgs. buildPatchBody turns those parallel lists into a JSON
 * array. The request is then prepared and sent. For CreateWorkItem, the new item's id is read back
 * from the response.
 */
package LorraRex;

import java.util.ArrayList;
import java.util.List;

public class JsonPatchCommand extends BaseProcedure implements ProcedureInterface {

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return "";
    }

    /** {@inheritDoc} */
    @Override
    public void handleRow(ProcedureRequest request) throws ProcessingException {

        initialize(request);

        String apiVersion = this.getApiVersion();

        String apiGroup = "";

        String organization = settings.getValue("Organization");

        String projectId = request.getParameter("ProjectId");

        String procedure = request.getParameter("procedure");

        // Default HTTP method for every procedure; only CreateWorkItem switches it to post below.
        method = "patch";

        String endpoint;

        // For procedures other than those handled below, the base URL is used as the endpoint.

        String baseUrl = StringUtil.isBlank(settings.getValue("url")) ? "https://dev.azure.com" : settings.getValue("url");

        endpoint = baseUrl;

        if (StringUtil.equalsIgnoreCase(procedure, "SetProjectProperties")) {

            apiGroup = "projects";
            // Placeholders {0} and {1} take organization and projectId; the version gets
            // "-preview.1" in place of any other suffix, e.g. "6.0" becomes "6.0-preview.1".
            endpoint = endpoint + "/{0}/_apis/" + apiGroup +"/{1}/properties?api-version=" + StringUtil.split(apiVersion, "-")[0] + "-preview.1";
            endpoint =  StringUtil.format(endpoint, new String[] {organization, projectId});

        } else if (StringUtil.equalsIgnoreCase(procedure, "UpdateWorkItem")) {

            apiGroup = "wit";
            String workItemId = request.getParameter("WorkItemId");

            // With organization "org", project "p", id "42" and version "6.0", this gives
            // ".../org/p/_apis/wit/workitems/42?api-version=6.0".
            endpoint = endpoint + "/{0}/{1}/_apis/" + apiGroup + "/workitems/{2}?api-version=" + apiVersion ;
            endpoint = StringUtil.format(endpoint, new String[] {organization, projectId,  workItemId});

        } else if (StringUtil.equalsIgnoreCase(procedure, "CreateWorkItem" )) {
            apiGroup = "wit";
            String type = request.getParameter("Type");
            endpoint = endpoint + "/{0}/{1}/_apis/" + apiGroup + "/workitems/${2}?api-version=" + apiVersion ;
            endpoint = StringUtil.format(endpoint, new String[] {organization, projectId, type});
            method = "post";
        } else if (StringUtil.equalsIgnoreCase(procedure, "UpdateUser" )) {

            apiGroup = "userentitlements";
            String userId = request.getParameter("UserId");

            // This service lives on a different host from the other procedures, so it has its own
            // default when the url setting is blank.
            baseUrl = StringUtil.isBlank(settings.getValue("url")) ? "https://vsaex.dev.azure.com" : settings.getValue("url");
            endpoint = baseUrl + "/{0}/_apis/" + apiGroup + "/{1}?api-version=" +  apiVersion;

            // Only versions 5.1 and 6.0 get a preview suffix, e.g. "5.1" ends as
            // "api-version=5.1-preview.2"; any other version is sent as given.
            if (StringUtil.equalsIgnoreCase(apiVersion,"5.1"))
                endpoint += "-preview.2";
            else if (StringUtil.equalsIgnoreCase(apiVersion,"6.0"))
                endpoint += "-preview.3";

            endpoint =  StringUtil.format(endpoint, new String[] {organization, userId});
        }

        // The body is built and validated before any request object exists, so a missing Op or a
        // conflicting BulkArgs fails without sending anything.
        String jsonPatchRequestBody = buildOperations(request);

        // create the RequestBuilder object using the procedure parameters.
        HttpRequest rb = new HttpRequest(settings, ProcedureParser.parseRequestType(request));

        // set the URL
        rb.setUrl(endpoint);

        rb.setContentType("application/json-patch+json");

        prepareRequest(rb);

        // wrap the request builder so the JSON patch body can be attached
        HttpConnection jpr = new HttpConnection(rb);
        jpr.setBody(jsonPatchRequestBody);

        // send the JSON Patch request to the service; a status of 400 or more is its error
        String postResponse = send(rb, jpr);

        // Set only once send has returned, so a failure thrown while sending leaves no Success
        // output.
        request.setOutput("Status", "Success");

        // If we are creating a new work item, parse the work item ID from the response.
        if (StringUtil.equalsIgnoreCase(procedure, "CreateWorkItem" )) {

            JsonReader parser = new JsonReader();
            parser.load(postResponse);
            // Reads the "id" field at the top level of the response JSON.
            parser.seek("/json/id");
            String workItemId = parser.readValue();
            request.setOutput("WorkItemId", workItemId);

        }


        // Emits exactly one output row per handled request.
        request.pushRow();

    }

    private String buildPatchBody(String[] froms, String[] ops, String[] paths, String[] values) throws ProcessingException {

        JsonBuilder body = new JsonBuilder();
        // All four arrays hold one entry per op, because addValue pads missing fields with "", so
        // index i is valid in each; empty entries just leave that field out of operation i.
        for (int i = 0; i < ops.length; i++) {
            if (froms.length > 0 && !StringUtil.isBlank(froms[i])) body.put("/json[" + i + "]/from", froms[i], ValueType.STRING);
            body.put("/json[" + i + "]/op", ops[i], ValueType.STRING);
            if (paths.length > 0 && !StringUtil.isBlank(paths[i])) body.put("/json[" + i + "]/path", paths[i], ValueType.STRING);

            if (values.length > 0 && !StringUtil.isBlank(values[i])) {
                // A value wrapped in braces, such as {"a":1}, is inserted as a JSON object, while
                // a value like done is inserted as the string "done".
                if (StringUtil.startsWith(values[i], "{", true) && StringUtil.endsWith(values[i], "}", true)) {
                    body.put("/json[" + i + "]/value", values[i]); // this is already encoded json
                } else {
                    body.put("/json[" + i + "]/value", values[i], ValueType.STRING);
                }
            }
        }
        // The result is the array held under "json", one object per operation, in input order.
        return body.toString();
    }

    private String buildOperations(ProcedureRequest request) throws ProcessingException {
        List<String> froms = new ArrayList<>();
        List<String> ops = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        List<String> values = new ArrayList<>();

        // BulkArgs and the single From/Op/Path/Value parameters are mutually exclusive; mixing
        // them is rejected before any row is read.
        boolean hasBulkArgs = !StringUtil.isBlank(request.getParameter("BulkArgs"));
        if (hasBulkArgs) {
            if (!StringUtil.isBlank(request.getParameter("From")) ||
                    !StringUtil.isBlank(request.getParameter("Op")) ||
                    !StringUtil.isBlank(request.getParameter("Path")) ||
                    !StringUtil.isBlank(request.getParameter("Value"))) {
                throw ErrorFactory.create(new ErrorDetail("You cannot specify both 'BulkArgs' and individual 'From', 'Op', 'Path' or 'Value' parameters."));
            }
            // Exceptions raised inside this block, including the missing-Op error below, are
            // caught and rewrapped with the BulkArgs detail.
            try {
                // Parse the bulk arguments into individual items.
                ResultRow[] items = TempTableReader.readRows(session, request.getParameter("BulkArgs"), "BulkArgs", "", false, true);

                for (ResultRow item : items) {
                    // A blank Op, or one starting with a NUL character, counts as missing.
                    if (StringUtil.isBlank(item.getValue("Op")) || item.getValue("Op").charAt(0) == '\0') {
                        throw ErrorFactory.create(new ErrorDetail("Each 'BulkArgs' item must contain an 'Op' element."));
                    }
                    addValue(item.getValue("From"), froms);
                    addValue(item.getValue("Op"), ops);
                    addValue(item.getValue("Path"), paths);
                    addValue(item.getValue("Value"), values);
                }
            } catch (Exception e) {
                throw ErrorFactory.wrapWithDetail(e, new ErrorDetail("Could not process 'BulkArgs' input."));
            }
        } else {
            // Single-operation mode always yields exactly one entry in each list, so the empty
            // check below can only trip for a BulkArgs input with no rows.
            if (StringUtil.isBlank(request.getParameter("Op")) || request.getParameter("Op").charAt(0) == '\0') {
                throw ErrorFactory.create(new ErrorDetail("Item must contain an 'Op' element."));
            }

            addValue(request.getParameter("From"), froms);
            addValue(request.getParameter("Op"), ops);
            addValue(request.getParameter("Path"), paths);
            addValue(request.getParameter("Value"), values);
        }

        // Guards the zero-row BulkArgs case, which would otherwise send an empty patch array.
        if (ops.isEmpty()) {
            throw ErrorFactory.create(new ErrorDetail("You must specify at least one 'op'."));
        }

        return buildPatchBody(froms.toArray(new String[0]), ops.toArray(new String[0]), paths.toArray(new String[0]), values.toArray(new String[0]));
    }

    /**
     * Stores "" for blank or NUL-led input instead of skipping it, keeping the four lists aligned
     * by index so the same i refers to one operation in each.
     */
    private void addValue(String value, List<String> list) {
        if (StringUtil.isBlank(value) || value.charAt(0) == '\0') {
            list.add("");
        } else {
            list.add(value);
        }
    }


}
