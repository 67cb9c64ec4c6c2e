/*
 * Stand-in for the platform host's start, written from the services' callers: it sets the request
 * context from -Dbos.user and -Dbos.org and runs one command, as the platform would call the services.
 */
package kd.bos.host;

import java.io.FileReader;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.basedata.service.BDCtrlLogServiceHelper;
import kd.bos.basedata.service.BaseDataQueryService;
import kd.bos.basedata.service.CancelAssignService;
import kd.bos.basedata.service.internal.BaseDataDeleteAdapter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IAssistantDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class Main {

    private static final String USAGE = String.join(System.lineSeparator(),
            "usage (context from -Dbos.user, default 1, and -Dbos.org, default 100; an argument - is empty):",
            "  load FILE.sql",
            "  assistant TYPEID ORGID[,ORGID...]",
            "  log APP ENTITY OPNAME ORGID DESCRIPTION",
            "  assign-query ENTITY ORGID APPID DATAID[,DATAID...]",
            "  assignable ENTITY ORGID APPID",
            "  cancel-assign ENTITY DATAID[,DATAID...] ORGID[,ORGID...]",
            "  delete ENTITY DATAID[,DATAID...]");

    public static void main(String[] commandLine) throws Exception {
        String[] args = Arrays.stream(commandLine).map(arg -> "-".equals(arg) ? "" : arg).toArray(String[]::new);
        RequestContext context = RequestContext.get();
        context.setCurrUserId(Long.parseLong(System.getProperty("bos.user", "1")));
        context.setOrgId(Long.parseLong(System.getProperty("bos.org", "100")));
        String command = args.length == 0 ? "" : args[0];
        int argCount = Arrays.asList("load", "assistant", "log", "assign-query", "assignable", "cancel-assign", "delete")
                .indexOf(command);
        if (argCount < 0 || args.length != 1 + new int[] {1, 2, 5, 4, 3, 3, 2}[argCount]) {
            System.out.println(USAGE);
            System.exit(2);
        }
        System.out.println("context: user " + context.getCurrUserId() + ", org " + context.getOrgId());
        switch (command) {
            case "load":
                DB.runScript(new FileReader(args[1]));
                System.out.println("loaded " + args[1]);
                break;
            case "assistant":
                assistant(Long.valueOf(args[1]), ids(args[2]));
                break;
            case "log":
                BDCtrlLogServiceHelper.saveLog(args[1], args[2], args[3], Long.valueOf(args[4]), args[5]);
                System.out.println("log saved for " + args[2] + " in org " + args[4]);
                break;
            case "assign-query":
                AssignQueryResponse response = new BaseDataQueryService().assignQueryByData(ids(args[4]), args[1],
                        Long.valueOf(args[2]), args[3]);
                System.out.println("success: " + response.isSuccess());
                System.out.println("message: " + response.getErrorMsg());
                System.out.println("messages by data: " + response.getErrorMsgInfo());
                response.getData().forEach((dataId, orgIds) -> System.out.println(dataId + " -> " + orgIds));
                break;
            case "assignable":
                System.out.println(new BaseDataQueryService().getBaseDataIdsFromDb(args[1], Long.valueOf(args[2]), args[3]));
                break;
            case "cancel-assign":
                for (CancelAssignResult result : new CancelAssignService().cancelAssign(args[1],
                        new LinkedHashSet<>(ids(args[2])), new LinkedHashSet<>(ids(args[3])))) {
                    System.out.println("data " + result.getDataId() + " orgs " + result.getOrgIds() + " success "
                            + result.isSuccess() + " " + result.getErrorMsg());
                }
                break;
            default:
                delete(args[1], ids(args[2]));
        }
        DB.getConnection().close();
    }

    private static void assistant(Long typeId, List<Long> orgIds) {
        IAssistantDataService service = ServiceFactory.getService(IAssistantDataService.class);
        System.out.println("strategy: " + service.getAssistantDataCtrlstrategy(typeId));
        System.out.println("view: " + service.getAssistantDataCtrlView(typeId));
        QFilter filter = orgIds.size() == 1 ? service.getAssistantDataFilter(typeId, orgIds.get(0))
                : service.getAssistantDataFilter(typeId, orgIds);
        System.out.println("filter: " + filter);
        for (DynamicObject entry : QueryServiceHelper.query("bos_assistantdataentry", "id,number,name,createorg.number",
                new QFilter[] {filter})) {
            System.out.println(entry.get("id") + " " + entry.get("number") + " " + entry.get("name")
                    + " (created by " + entry.get("createorg.number") + ")");
        }
    }

    /**
     * The platform's delete: load the objects, delete their rows, then hand them to the delete adapter.
     */
    private static void delete(String entity, List<Long> dataIds) {
        DynamicObject[] objects = dataIds.stream().map(id -> BusinessDataServiceHelper.loadSingle(id, entity))
                .filter(object -> null != object).toArray(DynamicObject[]::new);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DB.executeBatch(DBRoute.of(type.getDBRouteKey()), "delete from " + type.getAlias() + " where fid = ?",
                Arrays.stream(objects).map(object -> new Object[] {object.getPkValue()}).collect(Collectors.toList()));
        BaseDataDeleteAdapter.baseDataDeleteHandler(objects);
        System.out.println("deleted " + entity + " " + Arrays.stream(objects).map(DynamicObject::getPkValue)
                .map(String::valueOf).collect(Collectors.joining(",")));
    }

    private static List<Long> ids(String list) {
        return Arrays.stream(list.split(",")).filter(id -> !id.isBlank()).map(String::trim).map(Long::valueOf)
                .collect(Collectors.toList());
    }
}
