package com.emergentideas.webhandle;

import com.ei.inspect.handles.InspectionHandle;
import com.ei.inspect.services.DataService;
import com.emergentideas.webhandle.assumptions.oak.ParmManipulator;
import com.emergentideas.webhandle.assumptions.oak.RequestMessages;
import com.emergentideas.webhandle.composites.db.Db;
import com.emergentideas.webhandle.files.FileStreamableResourceSink;
import com.emergentideas.webhandle.output.Show;
import com.emergentideas.webhandle.output.Wrap;
import com.github.mustachejava.DefaultMustacheFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.security.RolesAllowed;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

// Stand-in for the framework's host: serves one request, METHOD PATH [name=value | name=@file]..., for a
// user of the role in the system property "role" (sign-in is not rebuilt), and prints the response.
public class ExampleHost {
	public static void main(String[] args) throws Exception {
		System.out.println(serve(args));
	}
	
	public static String serve(String... args) throws Exception {
		if(!List.of(InspectionHandle.class.getAnnotation(RolesAllowed.class).value()).contains(System.getProperty("role"))) {
			return "403 Forbidden";
		}
		Map<String, String> parms = new HashMap<>();
		for(int i = 2; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			parms.put(pair[0], pair[1]);
		}
		
		// {name} in a @Path matches a path segment, {name:regex} the regex; the values join the parameters.
		Method method = null;
		for(Method m : InspectionHandle.class.getMethods()) {
			Path path = m.getAnnotation(Path.class);
			if(path != null && m.isAnnotationPresent(args[0].equals("POST") ? POST.class : GET.class)) {
				String regex = path.value().replaceAll("\\{(\\w+)}", "{$1:[^/]+}").replaceAll("\\{(\\w+):([^}]+)}", "(?<$1>$2)");
				Matcher request = Pattern.compile(regex).matcher(args[1]);
				if(request.matches()) {
					for(Matcher names = Pattern.compile("\\{(\\w+)").matcher(path.value()); names.find(); ) {
						parms.put(names.group(1), request.group(names.group(1)));
					}
					method = m;
				}
			}
		}
		if(method == null) {
			return "404 Not Found";
		}
		
		EntityManagerFactory factory = Persistence.createEntityManagerFactory("inspect", System.getProperties());
		try {
			EntityManager entityManager = factory.createEntityManager();
			DataService dataService = new DataService();
			Resources.inject(dataService, entityManager);
			InspectionHandle handle = new InspectionHandle();
			Resources.inject(handle, dataService, entityManager, new FileStreamableResourceSink(new File("files")));
			
			Location location = new Location();
			RequestMessages messages = new RequestMessages();
			List<Object> arguments = new ArrayList<>();
			for(Parameter p : method.getParameters()) {
				Class<?> type = p.getType();
				String value = parms.get(p.getName());
				Db db = p.getAnnotation(Db.class);
				Object argument = type == Location.class ? location
						: type == RequestMessages.class ? messages
						: type == ParmManipulator.class ? new ParmManipulator(parms)
						: db != null ? entityManager.find(type, Long.valueOf(parms.get(db.value())))
						: type == FileItem.class ? (value == null ? null : fileItem(p.getName(), new File(value.substring(1))))
						: value;
				if(db != null && argument == null) {
					return "404 Not Found";
				}
				arguments.add(argument);
			}
			
			entityManager.getTransaction().begin();
			Object result = method.invoke(handle, arguments.toArray());
			entityManager.getTransaction().commit();
			
			if(result instanceof Show) {
				return "303 See Other " + ((Show) result).getUrl();
			}
			return render(method.getAnnotation(Wrap.class).value(),
					List.of(Map.of("body", render((String) result, location.getScopes()), "errorMessages", messages.getErrorMessages())));
		}
		finally {
			factory.close();
		}
	}
	
	// An upload of the file as the named form field.
	public static FileItem fileItem(String field, File file) throws IOException {
		FileItem item = new DiskFileItemFactory().createItem(field, "application/octet-stream", false, file.getName());
		try(OutputStream out = item.getOutputStream()) {
			Files.copy(file.toPath(), out);
		}
		return item;
	}
	
	protected static String render(String template, List<Object> scopes) {
		StringWriter out = new StringWriter();
		new DefaultMustacheFactory("templates").compile(template + ".mustache").execute(out, scopes);
		return out.toString();
	}
}
