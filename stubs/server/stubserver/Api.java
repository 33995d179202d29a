// Stand-in for the app's REST server: the endpoints the app calls and the in-memory data behind them.
// Loaded from the seed JSON; whatever the app posts is stored and served back. Times are epoch seconds.
// Keys starting with "_" are server-private (password, broadcast flag, unsubscriptions, context owner) and never sent.
package stubserver;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

@SuppressWarnings("unchecked")
final class Api {
    static final long TOKEN_LIFETIME = 3600;
    static final int MAX_UPLOAD = 20 * 1024 * 1024;

    /** Every declared field of each model, with the value sent when the seed or the client leaves it out. */
    static final Map<String, Map<String, Object>> TEMPLATES = new HashMap<>();

    static {
        String p = "{\"visible\":{\"type\":\"constant\",\"value\":true},\"editable\":{\"type\":\"constant\",\"value\":true},\"required\":{\"type\":\"constant\",\"value\":false}}";
        tpl("user", "{'id':0,'email':'','groups':[],'system_groups':[],'active':true,'first_name':'','last_name':'','created_at':0,'updated_at':0,'settings':{'locale':'en','pin':'','phone':''}}");
        tpl("vertical", "{'name':'','description':'','short':'','android_map':true,'settings':{'icon':'','logo':'','tzdata':'UTC','background':''}}");
        tpl("app", "{'created_at':0,'updated_at':0,'id':0,'name':'','logo':'','banner':{'created_at':0,'updated_at':0,'active':false,'image':'','color':'#FFFFFF','position':'top','height':1,'aspect':'fit'},"
                + "'splash':{'created_at':0,'updated_at':0,'image':'','active':false,'color':'#FFFFFF','aspect':'fit'},'menus':[],'screens':[],'settings':[],'groups':[],'widget_spacing':1,'button_type':'square','label_overlay':false}");
        tpl("menu", "{'created_at':0,'updated_at':0,'target':'','index':0,'label':{},'icon':{'type':'fa','value':''}}");
        tpl("screen", "{'created_at':0,'updated_at':0,'name':'','pages':[]}");
        tpl("page", "{'created_at':0,'updated_at':0,'system_name':'','title':{},'side_menu':true,'widgets':[],'layout':{'name':'','active':true,'hidden':false,'layout':[]}}");
        tpl("widget", "{'created_at':0,'updated_at':0,'type':'button','index':0,'label':{},'color':'#1E88E5','target':'','icon':{'type':'fa','value':''},'background':''}");
        tpl("setting", "{'key':'','visible':true,'editable':true,'defaultValue':''}");
        tpl("structure", "{'created_at':0,'updated_at':0,'deleted_at':null,'conditions':[],'id':0,'version':1,'name':'','fields':[],'workflow_id':null,'triggers':[],"
                + "'settings':{'cloneable_fields':[],'color':'#1E88E5','description':'','firstLevel':true,'functionnalStatus':'','icon':'','image':'','location':'','representation':{'image':'','value':'','fields':[]},"
                + "'tags':[],'task':{'dates':{'start':'','end':''},'delay_late':0,'enable':false,'fields':[],'nfc':''},'title':{'value':'','fields':[]}}}");
        tpl("field", "{'add':true,'auto_refresh':true,'one_time_calculation':false,'banner':false,'barcodescan':false,'conditions':[],'content':null,'countable':false,'dependency':'','depth':0,"
                + "'display':'','displayMobile':'','edit':true,'enable':true,'externalscan':false,'format':'','formule':{'value':'','fields':[]},'fieldType':null,'typeParameters':null,'grid':false,"
                + "'image':'','label':'','level':-1,'limitGroups':null,'linkedField':'','linkedlist':null,'max':null,'min':null,'multiple':false,'name':'','position':0,'positioningSupport':false,"
                + "'prefill':false,'prefill_value':null,'readonly':false,'relationField':[],'required':false,'richtext':false,'searchable':false,'scan':[],'select':false,'send_child_on_create':false,"
                + "'skip_validation':false,'structure':[],'tooltip':'','type':'string','current_date':false,'permissions':" + p.replace('"', '\'') + "}");
        tpl("workflow", "{'id':'','start_state':'','states':[],'transitions':[]}");
        tpl("list", "{'id':0,'root_id':null,'parent_id':null,'created_at':0,'updated_at':0,'deleted_at':null,'name':'','has_image':false,'level':0,'position':0,'external_id':'','url':'',"
                + "'functionnal_status_color':'','readable':true,'all_items_readable':true,'all_item_readable':true}");
        tpl("submission", "{'created_at':0,'updated_at':0,'deleted_at':null,'structure_id':0,'structure_version':1,'task_id':null,'channels':[],'user_id':0,'data_created_at':0,'data_updated_at':0,"
                + "'id':'','items':{},'previous_items':{},'latitude':null,'longitude':null,'current_state':null,'submission_number':0,'number_in_structure':0,'assigned_user':null}");
        tpl("task", "{'id':'','user_id':0,'created_at':0,'updated_at':0,'start_date':0,'due_date':0,'duration':0,'time_status':'','fill_status':'','submission':null,'submission_model':null,'delay_before':0,'delay_after':0}");
        tpl("map_layer", "{'id':0,'name':'','active':true,'file':{'name':'','uuid':'','type':'geojson'},'settings':{'color':{'hex':'#FF0000','opacity':0.5},'popup':true},'created_at':0,'updated_at':0}");
    }

    private static void tpl(String name, String json) { TEMPLATES.put(name, (Map<String, Object>) Json.parse(json.replace('\'', '"'))); }

    final long bootTime = now();
    Map<String, Object> company;
    List<Map<String, Object>> verticals, users, apps, permissions, structures, workflows, lists, contexts, tasks, mapLayers;
    final List<Map<String, Object>> pushKeys = new ArrayList<>();
    Map<String, Object> selectables; // list id -> {ids:[...], updated_at}
    final Map<String, Map<String, Object>> submissions = new LinkedHashMap<>();
    final Map<String, StoredFile> files = new HashMap<>();
    final Map<String, Object[]> accessTokens = new HashMap<>(); // token -> {user id, expiry}
    final Map<String, Long> refreshTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    static final class StoredFile {
        final String mime;
        final byte[] bytes;

        StoredFile(String mime, byte[] bytes) { this.mime = mime; this.bytes = bytes; }
    }

    Api(Path seedFile) throws IOException {
        Map<String, Object> seed = (Map<String, Object>) times(Json.parse(Files.readString(seedFile, StandardCharsets.UTF_8)));
        company = obj(seed.getOrDefault("company", new LinkedHashMap<>()));
        for (String k : new String[]{"created_at", "updated_at"}) company.putIfAbsent(k, bootTime);
        company.putIfAbsent("id", 1L);
        company.putIfAbsent("title", "");
        verticals = models(seed, "verticals", "vertical");
        users = models(seed, "users", "user");
        apps = models(seed, "customapps", "app");
        for (Map<String, Object> a : apps) {
            fillDefaults(obj(a.get("banner")), TEMPLATES.get("app").get("banner"));
            fillDefaults(obj(a.get("splash")), TEMPLATES.get("app").get("splash"));
            fillAll(arr(a.get("menus")), "menu");
            fillAll(arr(a.get("settings")), "setting");
            for (Map<String, Object> sc : fillAll(arr(a.get("screens")), "screen"))
                for (Map<String, Object> pg : fillAll(arr(sc.get("pages")), "page")) fillAll(arr(pg.get("widgets")), "widget");
        }
        permissions = list(seed.get("permissions"));
        structures = models(seed, "structures", "structure");
        for (Map<String, Object> s : structures) fillAll(arr(s.get("fields")), "field");
        workflows = models(seed, "workflows", "workflow");
        lists = models(seed, "lists", "list");
        selectables = obj(seed.getOrDefault("selectables", new LinkedHashMap<>()));
        tasks = models(seed, "tasks", "task");
        mapLayers = models(seed, "map_layers", "map_layer");
        for (Map<String, Object> s : models(seed, "submissions", "submission")) {
            if (s.get("assigned_user") != null) s.put("assigned_user", user(num(obj(s.get("assigned_user")).get("id"))));
            submissions.put(str(s.get("id")), s);
        }
        contexts = list(seed.get("contexts"));
        for (Map<String, Object> c : contexts) { stamp(c); c.putIfAbsent("deleted_at", null); }
        for (Map.Entry<String, Object> e : obj(seed.getOrDefault("files", new LinkedHashMap<>())).entrySet()) {
            Map<String, Object> f = obj(e.getValue());
            byte[] bytes = f.containsKey("base64") ? Base64.getDecoder().decode(str(f.get("base64")))
                    : f.containsKey("path") ? Files.readAllBytes(seedFile.toAbsolutePath().getParent().resolve(str(f.get("path"))))
                    : str(f.get("text")).getBytes(StandardCharsets.UTF_8);
            files.put(e.getKey(), new StoredFile(str(f.getOrDefault("type", "application/octet-stream")), bytes));
        }
    }

    // ---------------------------------------------------------------- routing

    Res route(Req r) {
        List<String> s = r.seg;
        if (s.equals(List.of("oauth", "v2", "token"))) return token(r);
        authenticate(r);
        String m = r.method;
        if (s.equals(List.of("apps"))) return get(m, () -> verticals);
        if (s.equals(List.of("users", "me"))) return get(m, () -> map("user", user(r.user), "company", company));
        if (s.equals(List.of("users", "pushkey"))) { need(m, "POST"); Map<String, Object> k = body(r); k.put("_user_id", r.user); pushKeys.add(k); return ok(new LinkedHashMap<>()); }
        if (s.isEmpty() || s.size() < 2) throw notFound("No route " + String.join("/", s));
        String vm = s.get(0);
        if (verticals.stream().noneMatch(v -> vm.equals(v.get("short")))) throw notFound("Unknown vertical " + vm);
        List<String> t = s.subList(1, s.size());
        int n = t.size();
        switch (t.get(0)) {
            case "customapps":
                if (n == 1) return get(m, () -> paged("apps", apps, r, 100));
                if (n == 2) return get(m, () -> customApp(t.get(1), r));
                if (n == 4 && t.get(2).equals("file")) { find(apps, "id", t.get(1), "custom app"); return file(m, t.get(3)); }
                break;
            case "permissions":
                if (n == 1) return get(m, () -> paged("permissions", permissions, r, 1000));
                break;
            case "users":
                if (n == 1) return get(m, () -> paged("users", users, r, 1000));
                break;
            case "structures":
                if (n == 1) return get(m, () -> structureList(r));
                if (n == 2) return get(m, () -> structureOne(t.get(1)));
                if (n == 4 && t.get(2).equals("file")) { find(structures, "id", t.get(1), "structure"); return file(m, t.get(3)); }
                break;
            case "contexts":
                if (n == 1) return get(m, () -> contextList(r));
                if (n == 2) return context(r, t.get(1));
                break;
            case "submissions":
                return submissionRoutes(r, t);
            case "tasks":
                if (n == 1) return get(m, () -> taskList(r));
                break;
            case "map_layers":
                if (n == 1) return get(m, () -> map("map_layers", mapLayers, "total_count", mapLayers.size(), "total_pages", 1, "server_time", now()));
                if (n == 4 && t.get(2).equals("file")) { find(mapLayers, "id", t.get(1), "map layer"); return file(m, t.get(3)); }
                break;
            case "lists":
                return listRoutes(r, t);
            default:
        }
        throw notFound("No route " + String.join("/", s));
    }

    private Res submissionRoutes(Req r, List<String> t) {
        String m = r.method;
        int n = t.size();
        if (n == 1 && m.equals("GET")) // legacy: ?reference=true broadcast pages, or ?structure_id=S
            return ok(paged("submissions", filterSubmissions(r, x -> (!r.has("reference") || isRef(x))
                    && (!r.has("structure_id") || str(x.get("structure_id")).equals(r.q("structure_id")))), r, 100));
        if (n == 1) { need(m, "POST"); return createSubmission(r); }
        String a = t.get(1);
        if (n == 3 && a.equals("assigned") && t.get(2).equals("me"))
            return get(m, () -> paged("submissions", filterSubmissions(r, x -> x.get("assigned_user") != null
                    && num(obj(x.get("assigned_user")).get("id")) == r.user && !unsubscribed(x, r.user)), r, 1000));
        if (n == 2 && a.equals("search")) {
            if (m.equals("GET")) return ok(paged("submissions", filterSubmissions(r, x -> !r.has("reference") || isRef(x)), r, 100));
            need(m, "POST");
            return ok(paged("submissions", search(r), r, 25));
        }
        if (n == 2 && a.equals("upload")) { need(m, "POST"); return upload(r); }
        if (n == 2 && m.equals("GET")) return ok(submission(a));
        if (n == 2) { need(m, "PUT"); return updateSubmission(r, a); }
        if (n == 4 && t.get(2).equals("unsubscribe") && t.get(3).equals("me")) {
            need(m, "PUT");
            Map<String, Object> x = submission(a);
            ((List<Object>) x.computeIfAbsent("_unsubscribed", k -> new ArrayList<>())).add(r.user);
            for (Map<String, Object> c : contexts)
                if (a.equals(c.get("submission_id")) && num(c.get("_user_id")) == r.user && c.get("deleted_at") == null) { c.put("deleted_at", now()); c.put("updated_at", now()); }
            return ok(new LinkedHashMap<>());
        }
        if (n == 4 && t.get(2).equals("file")) { submission(a); return file(m, t.get(3)); }
        throw notFound("No route submissions/" + String.join("/", t.subList(1, n)));
    }

    private Res listRoutes(Req r, List<String> t) {
        String m = r.method;
        int n = t.size();
        if (n == 2 && t.get(1).equals("deleted-items")) {
            need(m, "POST");
            Object b = Json.parse(r.text());
            Set<Long> ids = new LinkedHashSet<>();
            for (Object o : b instanceof List ? (List<Object>) b : arr(obj(b).get("deleted_items"))) ids.add(num(o));
            List<Map<String, Object>> found = lists.stream().filter(l -> ids.contains(num(l.get("id")))).collect(Collectors.toList());
            return ok(map("permissions", new ArrayList<>(), "lists", found, "total_count", found.size(), "total_pages", 1, "server_time", now()));
        }
        if (n == 2 && t.get(1).equals("updated")) { need(m, "POST"); return ok(listUpdates(r)); }
        if (n < 2) throw notFound("No route lists");
        long root = num(t.get(1));
        List<Map<String, Object>> items = lists.stream().filter(l -> num(l.get("id")) == root || (l.get("root_id") != null && num(l.get("root_id")) == root)).collect(Collectors.toList());
        if (items.isEmpty()) throw notFound("Unknown list " + root);
        if (n == 2) return get(m, () -> {
            Long since = r.has("updated_since") && !r.q("updated_since").isEmpty() ? num(r.q("updated_since")) : null;
            List<Map<String, Object>> sel = items.stream().filter(l -> since == null ? l.get("deleted_at") == null
                    : num(l.get("updated_at")) > since || (l.get("deleted_at") != null && num(l.get("deleted_at")) > since)).collect(Collectors.toList());
            Map<String, Object> res = paged("lists", sel, r, 500);
            res.put("permissions", new ArrayList<>());
            return res;
        });
        if (n == 3 && t.get(2).equals("selectables")) return get(m, () -> {
            Map<String, Object> s = obj(selectables.get(String.valueOf(root)));
            List<Object> ids = s.containsKey("ids") ? arr(s.get("ids"))
                    : items.stream().filter(l -> l.get("deleted_at") == null).map(l -> l.get("id")).collect(Collectors.toList());
            return map("selectable_ids", ids, "server_time", now());
        });
        if (n == 4 && t.get(3).equals("image")) {
            Map<String, Object> item = find(items, "id", t.get(2), "list item");
            if (item.get("_image") == null) throw notFound("List item " + t.get(2) + " has no image");
            return file(m, str(item.get("_image")));
        }
        throw notFound("No route lists/" + String.join("/", t.subList(1, n)));
    }

    // ---------------------------------------------------------------- token and authentication

    private Res token(Req r) {
        Map<String, String> p = new HashMap<>(r.query);
        String b = r.text().trim();
        if (b.startsWith("{")) obj(Json.parse(b)).forEach((k, v) -> p.put(k, v == null ? "" : String.valueOf(v)));
        else if (!b.isEmpty()) StubServer.parseForm(b, p);
        String grant = p.getOrDefault("grant_type", "");
        Long userId = null;
        String refresh = null;
        if (grant.equals("password")) {
            String email = p.getOrDefault("username", "");
            for (Map<String, Object> u : users)
                if (email.equalsIgnoreCase(str(u.get("email"))) && p.getOrDefault("password", "").equals(str(u.get("_password"))) && !Boolean.FALSE.equals(u.get("active")))
                    userId = num(u.get("id"));
            if (userId == null) throw new Fail(400, "invalid_grant", "Invalid username and password combination");
            refresh = randomToken();
            refreshTokens.put(refresh, userId);
        } else if (grant.equals("refresh_token")) {
            refresh = p.getOrDefault("refresh_token", "");
            userId = refreshTokens.get(refresh);
            if (userId == null) throw new Fail(400, "invalid_grant", "Invalid refresh token");
        } else throw new Fail(400, "unsupported_grant_type", "Unsupported grant type: " + grant);
        String access = randomToken();
        accessTokens.put(access, new Object[]{userId, now() + TOKEN_LIFETIME});
        return ok(map("access_token", access, "expires_in", TOKEN_LIFETIME, "token_type", "bearer", "scope", "", "refresh_token", refresh));
    }

    private void authenticate(Req r) {
        Object[] t = r.bearer == null ? null : accessTokens.get(r.bearer);
        if (t == null) throw new Fail(401, "invalid_token", r.bearer == null ? "OAuth2 authentication required" : "The access token provided is invalid.");
        if ((long) t[1] < now()) throw new Fail(401, "invalid_token", "The access token provided has expired.");
        r.user = (long) t[0];
    }

    private String randomToken() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---------------------------------------------------------------- custom apps, structures

    private Map<String, Object> customApp(String id, Req r) {
        Map<String, Object> a = find(apps, "id", id, "custom app");
        Set<String> uuids = new LinkedHashSet<>();
        for (Object u : new Object[]{a.get("logo"), obj(a.get("banner")).get("image"), obj(a.get("splash")).get("image")}) uuids.add(str(u));
        for (Object sc : arr(a.get("screens")))
            for (Object pg : arr(obj(sc).get("pages")))
                for (Object w : arr(obj(pg).get("widgets"))) {
                    uuids.add(str(obj(w).get("background")));
                    Map<String, Object> icon = obj(obj(w).get("icon"));
                    if ("image".equals(icon.get("type"))) uuids.add(str(icon.get("value")));
                }
        uuids.remove("");
        // The old client sends updated_since and reads "app": null as "unchanged".
        boolean unchanged = r.has("updated_since") && num(a.get("updated_at")) <= num(r.q("updated_since"));
        return map("app", unchanged ? null : a, "total_count", 1, "total_pages", 1, "server_time", now(), "required", map("files_uuid", new ArrayList<>(uuids)));
    }

    private Map<String, Object> structureList(Req r) {
        Long since = r.has("updated_since") && !r.q("updated_since").isEmpty() ? num(r.q("updated_since")) : null;
        List<Map<String, Object>> sel = structures.stream().filter(s -> since == null ? s.get("deleted_at") == null
                : num(s.get("updated_at")) > since || (s.get("deleted_at") != null && num(s.get("deleted_at")) > since)).collect(Collectors.toList());
        Map<String, Object> res = paged("structures", sel, r, 1000);
        res.put("workflows", workflowsOf(sel));
        res.put("required", required(sel));
        return res;
    }

    private Map<String, Object> structureOne(String id) {
        Map<String, Object> s = find(structures, "id", id, "structure");
        List<Map<String, Object>> one = List.of(s);
        return map("structure", one, "structures", one, "workflows", workflowsOf(one), "total_count", 1, "total_pages", 1,
                "server_time", now(), "required", required(one));
    }

    private List<Map<String, Object>> workflowsOf(List<Map<String, Object>> sel) {
        Set<Object> ids = sel.stream().map(s -> s.get("workflow_id")).collect(Collectors.toSet());
        return workflows.stream().filter(w -> ids.contains(w.get("id"))).collect(Collectors.toList());
    }

    /** Lists the fields link to and structures their relations point at, so the app fetches them too. */
    private Map<String, Object> required(List<Map<String, Object>> sel) {
        Set<Long> listIds = new LinkedHashSet<>(), structureIds = new LinkedHashSet<>();
        for (Map<String, Object> s : sel)
            for (Object fo : arr(s.get("fields"))) {
                Map<String, Object> f = obj(fo);
                if (f.get("linkedlist") != null) listIds.add(num(f.get("linkedlist")));
                Map<String, Object> tp = obj(f.get("typeParameters"));
                if (tp.get("linkedlist") != null) listIds.add(num(tp.get("linkedlist")));
                for (Object st : arr(f.get("structure"))) structureIds.add(num(obj(st).get("structureId")));
            }
        return map("linked_list_ids", new ArrayList<>(listIds), "structure_ids", new ArrayList<>(structureIds));
    }

    // ---------------------------------------------------------------- contexts

    private Map<String, Object> contextList(Req r) {
        Long since = r.has("updated_since") && !r.q("updated_since").isEmpty() ? num(r.q("updated_since")) : null;
        boolean withSubmission = "true".equals(r.q("submission"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : contexts) {
            Map<String, Object> s = submissions.get(str(c.get("submission_id")));
            if (num(c.get("_user_id")) != r.user || s == null) continue;
            if (since == null ? c.get("deleted_at") != null : num(c.get("updated_at")) <= since && num(s.get("updated_at")) <= since) continue;
            Map<String, Object> o = map("created_at", c.get("created_at"), "updated_at", c.get("updated_at"), "deleted_at", c.get("deleted_at"), "submission_id", s.get("id"),
                    "submission_created_at", s.get("created_at"), "submission_updated_at", s.get("updated_at"), "submission_deleted_at", s.get("deleted_at"));
            if (withSubmission) o.put("submission", s);
            out.add(o);
        }
        return paged("contexts", out, r, 100);
    }

    private Res context(Req r, String uuid) {
        Map<String, Object> mine = null;
        for (Map<String, Object> c : contexts) if (uuid.equals(c.get("submission_id")) && num(c.get("_user_id")) == r.user) mine = c;
        if (r.method.equals("DELETE")) {
            if (mine == null || mine.get("deleted_at") != null) throw notFound("Not subscribed to " + uuid);
            mine.put("deleted_at", now());
            mine.put("updated_at", now());
            return ok(new LinkedHashMap<>());
        }
        if (!r.method.equals("GET")) need(r.method, "POST");
        submission(uuid);
        subscribe(uuid, r.user);
        return ok(new LinkedHashMap<>());
    }

    private void subscribe(String submissionId, long user) {
        for (Map<String, Object> c : contexts)
            if (submissionId.equals(c.get("submission_id")) && num(c.get("_user_id")) == user) {
                if (c.get("deleted_at") != null) { c.put("deleted_at", null); c.put("updated_at", now()); }
                return;
            }
        contexts.add(map("submission_id", submissionId, "_user_id", user, "created_at", now(), "updated_at", now(), "deleted_at", null));
    }

    // ---------------------------------------------------------------- submissions

    private Map<String, Object> submission(String id) {
        Map<String, Object> s = submissions.get(id);
        if (s == null) throw notFound("Unknown submission " + id);
        return s;
    }

    private static boolean isRef(Map<String, Object> s) { return Boolean.TRUE.equals(s.get("_reference")); }

    private static boolean unsubscribed(Map<String, Object> s, long user) { return arr(s.get("_unsubscribed")).stream().anyMatch(u -> num(u) == user); }

    /** Submissions matching test: with updated_since, those changed since (deleted ones included); otherwise the live ones. */
    private List<Map<String, Object>> filterSubmissions(Req r, Predicate<Map<String, Object>> test) {
        Long since = r.has("updated_since") && !r.q("updated_since").isEmpty() ? num(r.q("updated_since")) : null;
        return submissions.values().stream().filter(test).filter(s -> since == null ? s.get("deleted_at") == null : num(s.get("updated_at")) > since).collect(Collectors.toList());
    }

    private Res createSubmission(Req r) {
        Map<String, Object> b = body(r);
        String id = b.get("id") == null || str(b.get("id")).isEmpty() ? UUID.randomUUID().toString() : str(b.get("id"));
        if (submissions.containsKey(id)) throw new Fail(409, "conflict", "Submission " + id + " already exists");
        Map<String, Object> st = find(structures, "id", str(b.get("structure_id")), "structure");
        Map<String, Object> s = fill(new LinkedHashMap<>(), "submission");
        s.put("id", id);
        s.put("user_id", r.user);
        s.put("created_at", now());
        s.put("structure_version", st.get("version"));
        long nth = 1 + submissions.values().stream().filter(x -> num(x.get("structure_id")) == num(st.get("id"))).mapToLong(x -> num(x.get("number_in_structure"))).max().orElse(0);
        long number = 1 + submissions.values().stream().mapToLong(x -> num(x.get("submission_number"))).max().orElse(0);
        s.put("number_in_structure", nth);
        s.put("submission_number", number);
        for (Map<String, Object> w : workflows) if (w.get("id") != null && w.get("id").equals(st.get("workflow_id"))) s.put("current_state", w.get("start_state"));
        apply(s, b, st);
        submissions.put(id, s);
        subscribe(id, r.user);
        return Res.json(201, s);
    }

    private Res updateSubmission(Req r, String id) {
        Map<String, Object> s = submission(id);
        boolean restore = "true".equals(r.q("force_restore"));
        if (s.get("deleted_at") != null && !restore) throw notFound("Submission " + id + " was deleted");
        Map<String, Object> b = body(r);
        s.put("deleted_at", null);
        s.put("previous_items", s.get("items"));
        apply(s, b, find(structures, "id", str(b.getOrDefault("structure_id", s.get("structure_id"))), "structure"));
        return ok(s);
    }

    /** Copies what the app sends into a stored submission and runs the trigger it names, if any. */
    private void apply(Map<String, Object> s, Map<String, Object> b, Map<String, Object> st) {
        for (String k : new String[]{"structure_id", "structure_version", "task_id", "latitude", "longitude", "channels", "current_state"})
            if (b.get(k) != null) s.put(k, b.get(k));
        if (b.get("submission_number") != null && num(b.get("submission_number")) > 0) s.put("submission_number", b.get("submission_number"));
        if (b.get("number_in_structure") != null && num(b.get("number_in_structure")) > 0) s.put("number_in_structure", b.get("number_in_structure"));
        Object items = b.get("items");
        s.put("items", items instanceof Map ? items : new LinkedHashMap<>());
        s.put("data_created_at", b.get("data_created_at") != null ? b.get("data_created_at") : b.getOrDefault("created_at", now()));
        s.put("data_updated_at", b.get("data_updated_at") != null ? b.get("data_updated_at") : b.getOrDefault("updated_at", now()));
        s.put("updated_at", now());
        if (b.get("trigger_id") != null)
            for (Object tr : arr(st.get("triggers")))
                if (str(b.get("trigger_id")).equals(str(obj(tr).get("id"))))
                    for (Map<String, Object> w : workflows)
                        for (Object tn : arr(w.get("transitions")))
                            if (str(obj(tr).get("transition_id")).equals(str(obj(tn).get("id")))) s.put("current_state", obj(tn).get("to"));
        if (s.get("task_id") != null)
            for (Map<String, Object> t : tasks)
                if (str(s.get("task_id")).equals(str(t.get("id")))) {
                    t.put("fill_status", "filled");
                    t.put("submission", map("id", s.get("id")));
                    t.put("updated_at", now());
                }
    }

    /** POST submissions/search: the structure's live submissions matching every {field: {operator, value}} criterion. */
    private List<Map<String, Object>> search(Req r) {
        Map<String, Object> criteria = r.body.length == 0 ? new LinkedHashMap<>() : body(r);
        String structureId = r.q("structure_id");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> s : submissions.values()) {
            if (s.get("deleted_at") != null || (structureId != null && !structureId.equals(str(s.get("structure_id"))))) continue;
            boolean all = true;
            for (Map.Entry<String, Object> c : criteria.entrySet())
                all &= matches(obj(s.get("items")).get(c.getKey()), str(obj(c.getValue()).get("operator")), obj(c.getValue()).get("value"));
            if (all) out.add(s);
        }
        return out;
    }

    static boolean matches(Object item, String op, Object value) {
        switch (op.toUpperCase()) {
            case "TRUE": return Boolean.TRUE.equals(item) || "true".equals(String.valueOf(item)) || "1".equals(String.valueOf(item));
            case "FALSE": return !(Boolean.TRUE.equals(item) || "true".equals(String.valueOf(item)) || "1".equals(String.valueOf(item)));
            case "EQ": {
                try { return item != null && Double.parseDouble(String.valueOf(item)) == Double.parseDouble(String.valueOf(value)); }
                catch (NumberFormatException e) { return String.valueOf(value).equals(String.valueOf(item)); }
            }
            case "CONTAINS": return item != null && String.valueOf(item).toLowerCase().contains(String.valueOf(value).toLowerCase());
            case "IN": {
                Set<String> wanted = new LinkedHashSet<>();
                for (Object v : value instanceof List ? (List<Object>) value : List.of(String.valueOf(value))) wanted.add(key(v));
                List<Object> have = item instanceof List ? (List<Object>) item : item == null ? List.of() : List.of(item);
                return have.stream().anyMatch(h -> wanted.contains(key(h instanceof Map ? ((Map<String, Object>) h).get("id") : h)));
            }
            case "RANGE": {
                if (item == null) return false;
                double t = Double.parseDouble(String.valueOf(item));
                if (t > 1e11) t /= 1000; // milliseconds
                Map<String, Object> v = obj(value);
                return t >= date(v.get("start")) && t <= date(v.get("end"));
            }
            default: throw new IllegalArgumentException("Unknown search operator " + op);
        }
    }

    private static String key(Object v) {
        String s = String.valueOf(v).trim();
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /** "yyyy-MM-dd'T'HH:mm:ssZ" (as the app sends), ISO-8601, or epoch seconds, to epoch seconds. */
    private static long date(Object v) {
        String s = String.valueOf(v);
        if (s.matches("-?\\d+")) return Long.parseLong(s);
        try { return OffsetDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")).toEpochSecond(); }
        catch (RuntimeException e) { return OffsetDateTime.parse(s).toEpochSecond(); }
    }

    private Res upload(Req r) {
        if (r.body.length > MAX_UPLOAD) throw new Fail(413, "file_too_big", "The file exceeds " + MAX_UPLOAD + " bytes");
        String mime = r.contentType == null ? "application/octet-stream" : r.contentType.split(";")[0].trim();
        String uuid = UUID.randomUUID().toString();
        files.put(uuid, new StoredFile(mime, r.body));
        return Res.json(200, map("uuid", uuid, "mime-type", mime, "size", (long) r.body.length));
    }

    // ---------------------------------------------------------------- tasks, lists

    /** The user's tasks touching the window: (start >= greater_start_date or due >= greater_due_date) and (start <= lower_start_date or due <= lower_due_date). */
    private Map<String, Object> taskList(Req r) {
        List<Map<String, Object>> sel = new ArrayList<>();
        for (Map<String, Object> t : tasks) {
            if (num(t.get("user_id")) != r.user) continue;
            long start = num(t.get("start_date")), due = num(t.get("due_date"));
            boolean after = !r.has("greater_start_date") && !r.has("greater_due_date")
                    || (r.has("greater_start_date") && start >= num(r.q("greater_start_date"))) || (r.has("greater_due_date") && due >= num(r.q("greater_due_date")));
            boolean before = !r.has("lower_start_date") && !r.has("lower_due_date")
                    || (r.has("lower_start_date") && start <= num(r.q("lower_start_date"))) || (r.has("lower_due_date") && due <= num(r.q("lower_due_date")));
            if (after && before) sel.add(t);
        }
        return paged("tasks", sel, r, 100);
    }

    private Map<String, Object> listUpdates(Req r) {
        Object b = Json.parse(r.text());
        List<Object> states = b instanceof List ? (List<Object>) b : arr(obj(b).get("list_states"));
        List<Object> update = new ArrayList<>(), withAccess = new ArrayList<>(), accessUpdate = new ArrayList<>(), reimport = new ArrayList<>();
        for (Object o : states) {
            Map<String, Object> st = obj(o);
            long id = num(st.get("list_id"));
            long newest = lists.stream().filter(l -> num(l.get("id")) == id || (l.get("root_id") != null && num(l.get("root_id")) == id))
                    .mapToLong(l -> Math.max(num(l.get("updated_at")), l.get("deleted_at") == null ? 0 : num(l.get("deleted_at")))).max().orElse(-1);
            if (newest < 0) continue; // unknown list
            if (newest > num(st.get("list_updated_since"))) update.add(id);
            Map<String, Object> sel = obj(selectables.get(String.valueOf(id)));
            if (!sel.isEmpty()) {
                withAccess.add(id);
                if (num(sel.getOrDefault("updated_at", bootTime)) > num(st.get("access_set_updated_since"))) accessUpdate.add(id);
            }
        }
        return map("lists_to_update", update, "lists_to_reimport", reimport, "lists_with_access_set", withAccess, "access_set_to_update", accessUpdate);
    }

    // ---------------------------------------------------------------- helpers

    private Res file(String method, String uuid) {
        need(method, "GET");
        StoredFile f = files.get(uuid);
        if (f == null) throw notFound("Unknown file " + uuid);
        return new Res(200, f.mime, f.bytes);
    }

    /** One page: items, total_count, total_pages, server_time, and next_page only when there is a next page. page=-1 means all. */
    static Map<String, Object> paged(String key, List<?> all, Req r, int defaultPerPage) {
        int per = r.has("per_page") && !r.q("per_page").isEmpty() ? Math.max(1, (int) num(r.q("per_page"))) : defaultPerPage;
        int page = r.has("page") && !r.q("page").isEmpty() ? (int) num(r.q("page")) : 0;
        int pages = (all.size() + per - 1) / per;
        List<?> slice = page < 0 ? all : all.subList(Math.min(all.size(), page * per), Math.min(all.size(), (page + 1) * per));
        Map<String, Object> m = map(key, new ArrayList<>(slice), "total_count", all.size(), "total_pages", page < 0 ? 1 : pages, "server_time", now());
        if (page >= 0 && page + 1 < pages) m.put("next_page", page + 1);
        return m;
    }

    private static Res get(String method, java.util.function.Supplier<Object> s) { need(method, "GET"); return ok(s.get()); }

    private static Res ok(Object v) { return Res.json(200, v); }

    private static void need(String method, String wanted) { if (!method.equals(wanted)) throw new Fail(405, "method_not_allowed", method + " not allowed here"); }

    static Fail notFound(String what) { return new Fail(404, "not_found", what); }

    private Map<String, Object> body(Req r) {
        Object b = Json.parse(r.body.length == 0 ? "{}" : r.text());
        if (!(b instanceof Map)) throw new IllegalArgumentException("JSON object expected");
        return (Map<String, Object>) b;
    }

    private Map<String, Object> user(long id) { return find(users, "id", String.valueOf(id), "user"); }

    private static Map<String, Object> find(List<Map<String, Object>> in, String key, String value, String what) {
        for (Map<String, Object> m : in) if (key(m.get(key)).equals(value)) return m;
        throw notFound("Unknown " + what + " " + value);
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    static List<Object> arr(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    static List<Map<String, Object>> list(Object o) { List<Map<String, Object>> l = new ArrayList<>(); for (Object x : arr(o)) l.add(obj(x)); return l; }

    static String str(Object o) { return o == null ? "" : o instanceof Double && (Double) o == Math.rint((Double) o) ? String.valueOf(((Double) o).longValue()) : String.valueOf(o); }

    static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try { return o == null ? 0 : (long) Double.parseDouble(String.valueOf(o).trim()); } catch (NumberFormatException e) { return 0; }
    }

    private List<Map<String, Object>> models(Map<String, Object> seed, String key, String template) { return fillAll(arr(seed.get(key)), template); }

    private List<Map<String, Object>> fillAll(List<Object> in, String template) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int k = 0; k < in.size(); k++) { Map<String, Object> m = fill(obj(in.get(k)), template); in.set(k, m); out.add(m); }
        return out;
    }

    private Map<String, Object> fill(Map<String, Object> m, String template) { fillDefaults(m, TEMPLATES.get(template)); return m; }

    /** Adds every key of the template that m lacks (recursing into objects m already has) and stamps missing times. */
    private void fillDefaults(Map<String, Object> m, Object template) {
        for (Map.Entry<String, Object> e : obj(template).entrySet()) {
            if (!m.containsKey(e.getKey())) m.put(e.getKey(), Json.copy(e.getValue()));
            else if (e.getValue() instanceof Map && !obj(e.getValue()).isEmpty() && m.get(e.getKey()) instanceof Map) fillDefaults(obj(m.get(e.getKey())), e.getValue());
        }
        stamp(m);
    }

    private void stamp(Map<String, Object> m) {
        for (String k : new String[]{"created_at", "updated_at", "data_created_at", "data_updated_at"}) if (m.containsKey(k) && num(m.get(k)) == 0) m.put(k, bootTime);
    }

    /** Seed times may be written relative to the server start: "now", "now+3600", "now-86400" (seconds). */
    private Object times(Object v) {
        if (v instanceof String && ((String) v).matches("now([+-]\\d+)?")) return bootTime + (((String) v).length() > 3 ? Long.parseLong(((String) v).substring(3).replace("+", "")) : 0);
        if (v instanceof Map) ((Map<String, Object>) v).replaceAll((k, x) -> times(x));
        if (v instanceof List) ((List<Object>) v).replaceAll(this::times);
        return v;
    }
}
