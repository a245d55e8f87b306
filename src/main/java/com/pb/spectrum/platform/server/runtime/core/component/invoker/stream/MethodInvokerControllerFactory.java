/*
 * Launches a separate JVM that hosts one remote component and returns the controller that JVM
 * publishes in the RMI registry. create first builds an Environment: Java properties and
 * environment variables resolved against the server's system properties and module configuration.
 * It then adds VM arguments, classpath, properties and arguments to a JavaProcess, starts it, and
 * polls the registry under a unique id. When VMInfo.isOverride() is true, VMInfo's vmargs, Java
 * properties and environment variables replace the module directory's java.vmargs, java.properties
 * and env.properties files. Any exception in create is rethrown as MethodInvokerSetupException.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.g1.cdq.util.VariableSubstitution;
import com.g1.dcg.component.Initializable;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.mbean.PerformanceMonitorManager;
import com.g1.dcg.stage.metadata.Option;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.common.spring.PropertyParser;
import com.pb.spectrum.platform.server.common.ClassPath;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.api.ThrowableUtil;
import com.pb.spectrum.platform.server.common.logging.LogbackFilter;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.Environment;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerSetupException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.TimeoutException;
import com.pb.spectrum.platform.server.runtime.core.process.JavaProcess;
import com.pb.spectrum.platform.server.runtime.core.process.JavaProcessCallback;
import com.pb.spectrum.platform.server.runtime.core.process.JavaProcessFactory;
import com.pb.spectrum.platform.server.runtime.core.rmi.RMIRegistryManager;
import com.pb.spectrum.platform.server.runtime.core.util.RuntimeSystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.LocalDate;
import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for spawning the process containing the remote component.
 */
public class MethodInvokerControllerFactory {
	private static final Logger logger = LoggerFactory.getLogger(MethodInvokerControllerFactory.class);
	
	private static final String ENV_PROPERTIES = "env.properties";

	private static final String JAVA_PROPERTIES = "java.properties";
	private static final String VMARGS_FILE = "java.vmargs";

	private static final String JDK_PROPERTIES_FILENAME = "jdk.properties";

	private static final String EXT_CLASSPATH_FILENAME = "classpath.ext";

	private static final String JAVA_SECURITY_POLICY = "java.security.policy";

	/** Name of the resource passed to the remote component process. */
	private static final String RESOURCE_NAME = "resource.name";
	private static final String RESOURCE_NAME_DEFAULT = "";

	/** Controls whether additional jars loaded from the 'types' folder are loaded into the remote component process */
	private static final String TYPE_CLASSPATH_PROPERTY = "spectrum.classpath.excludeTypes";

	private static final String LOGBACK_CONFIGURATION_FILE = "logback.configurationFile";
	private static final String SERVER_MODULES_DIR = "g1.server.modules.dir";

	/**
	 * 240 lookups with a 500 ms sleep after each failed one gives the child process roughly two
	 * minutes to bind its controller.
	 */
	private static final int MAX_ATTEMPTS = 4 * 60;
	
	private RMIRegistryManager registryManager;
	private JavaProcessCallback callback;
	private JavaProcessFactory processFactory;


	/**
	 * The callback is attached to every process this factory starts, and the registry manager's
	 * port is both handed to the child and used to find its controller.
	 */
	MethodInvokerControllerFactory(JavaProcessCallback callback, RMIRegistryManager registryManager, 
			JavaProcessFactory processFactory) {
		this.registryManager = registryManager;
		this.callback = callback;
		this.processFactory = processFactory;
	}


	public MethodInvokerController create(RemoteBeanMetadata remoteBeanMetadata,
										  ModuleInfo moduleInfo,
										  Properties systemProperties,
										  VMInfo vmInfo) throws MethodInvokerSetupException {
		try {
			// moduleDir stays null when the metadata names no module; new File(null, name) then
			// resolves against the current directory, so lib, jdk.properties, java.vmargs and
			// classpath.ext are looked up there.
			File moduleDir = null;
			if (remoteBeanMetadata.getModule() != null) {
				moduleDir = new File(moduleInfo.getModulePath(), remoteBeanMetadata.getModule().trim());
			}
			Environment env = createEnvironment(moduleInfo, moduleDir, systemProperties, vmInfo);
			List<String> vmargList = createVMArgs(moduleDir, env, vmInfo);
			Properties jdkProperties = getJdkProperties(remoteBeanMetadata.getName(), moduleDir);

			// Appending a new UID makes each spawn's id unique; the same string is the child's
			// first argument and the RMI name waited for, so the two must stay identical.
			String remoteComponentId = remoteBeanMetadata.getName() + new UID();
			// jdkProperties is null when neither jdk properties file exists.
			JavaProcess javaProcess = processFactory.create(remoteComponentId, MethodInvokerControllerImpl.class.getName(), jdkProperties);

			javaProcess.setWorkingDirectory(new File(env.getWorkingDirectory()));

			// If vm size override is enabled and override values are > 0, then use them.
			if (vmInfo.isOverride()) {
				if (vmInfo.getMinimumMemory() > 0) {
					javaProcess.addVmArg("-Xms" + vmInfo.getMinimumMemory() + "m");
				}
				if (vmInfo.getMaximumMemory() > 0) {
					javaProcess.addVmArg("-Xmx" + vmInfo.getMaximumMemory() + "m");
				}
			}
			for (String vmarg : vmargList) {
				javaProcess.addVmArg(vmarg);
			}

			// Classes the child needs besides the component itself are added by class object; the
			// slf4j and logback bindings are added by class name.
			ClassPath classPath = env.getClassPath();
			classPath.add(Monitor.class);
			classPath.add(MethodInvokerControllerImpl.class);
			classPath.add(LogbackFilter.class);
			classPath.add(Type.class);
			classPath.add(ConcurrentMap.class);
			classPath.add(Initializable.class);
			classPath.add(Date.class);
			classPath.add(LocalDate.class);
			classPath.add(Option.class);
			classPath.add(JavaProcess.class);
			classPath.add(LogFactory.class);
			classPath.add(Log.class);
			classPath.add(ThrowableUtil.class);
			classPath.add("org.slf4j.impl.StaticLoggerBinder");
	        classPath.add("org.slf4j.LoggerFactory");
	        classPath.add("ch.qos.logback.core.Appender");


			// the remote component's own class must be on the classpath
			classPath.add(remoteBeanMetadata.getBeanClass());
			
			File file = new File(moduleDir, "lib");
			if (file.exists()) {
				classPath.addDirectoryWildcard(file);
			}
			
			// The types directory is included unless java properties set
			// spectrum.classpath.excludeTypes to true; this reads those properties a second time.
			if (!excludeTypesClasspath(moduleDir, vmInfo)) {
				File typesDir = new File(RuntimeSystemUtils.TYPES_DIR);
				if (typesDir.exists()) {
					classPath.addDirectoryWildcard(typesDir);
				}
			}

			addExtEntries(moduleDir, classPath);
			javaProcess.setClassPath(classPath);

			Properties props = env.getProperties();
			// propertyNames also walks any default properties, so every resolved property reaches
			// the child.
			Enumeration enumKeys = props.propertyNames();
			while (enumKeys.hasMoreElements()) {
				String key = (String) enumKeys.nextElement();
				String value = props.getProperty(key);
				javaProcess.addProperty(key, value);
			}

			javaProcess.addProperty(JAVA_SECURITY_POLICY, CommonSystemUtils.CONF_DIR + "/activation.policy");
			
			// resource.name is forwarded from the caller's properties and is the empty string when
			// absent.
			javaProcess.addProperty(RESOURCE_NAME, systemProperties.getProperty(RESOURCE_NAME, RESOURCE_NAME_DEFAULT));

			javaProcess.addProperty(LOGBACK_CONFIGURATION_FILE, RuntimeSystemUtils.CONF_DIR + "/logback.xml");
			
			javaProcess.setEnvironment(env.getVariables());

			// The child receives these positionally: component id, bean class name, registry port.
			javaProcess.addArgument(remoteComponentId);
			javaProcess.addArgument(remoteBeanMetadata.getBeanClass().getName());
			javaProcess.addArgument(String.valueOf(registryManager.getPort()));

			// The callback is registered before start so it is in place from launch.
			javaProcess.addCallback(callback);

			javaProcess.start();

			// Blocks until the child binds its controller or the wait gives up; only a reachable
			// controller is registered with the performance monitor.
			MethodInvokerController controller = waitForController(javaProcess, remoteComponentId);
			
			PerformanceMonitorManager.addRemoteMonitor(controller);
			
			return controller;
		} catch (Exception e) {
			throw new MethodInvokerSetupException(e);
		}
	}	
	
	/**
	 * baseProps is only the substitution source: JVM system properties, then every *.properties
	 * file in the modules conf directory, then the modules path, then module system properties,
	 * each later put replacing earlier keys.
	 */
	private Environment createEnvironment(ModuleInfo moduleInfo, File moduleDir,
											Properties userData, VMInfo vmInfo) throws IOException {
		Environment env = new Environment();
		
		Properties baseProps = new Properties();
		for (Object key : System.getProperties().keySet()) {
			baseProps.setProperty(key.toString(), System.getProperty(key.toString()));
		}

		// Note: this is so that ${g1.server.modules.dir} gets substituted during parsing
		baseProps.putAll(createModuleConfProperties(RuntimeSystemUtils.CONF_MODULES_DIR));
		baseProps.put(SERVER_MODULES_DIR, moduleInfo.getModulePath());
		baseProps.putAll(moduleInfo.getSystemProperties());

		// these props go into the java process
		Properties props = createProperties(moduleInfo, moduleDir, vmInfo);
		// Printed before placeholder substitution, so raw ${...} values appear.
		if (logger.isDebugEnabled()) {
			props.list(System.out);
		}

		PropertyParser.parse(props, baseProps, true);
		env.setProperties(props);

		// userData is applied to the variables and then merged in, so its entries replace
		// same-named variables before placeholders are resolved from baseProps.
		Properties vars = createEnvironmentVariables(moduleDir, vmInfo);

		if (userData != null) {
			VariableSubstitution.substituteMapValues(vars, userData);
			vars.putAll(userData);
		}

		PropertyParser.parse(vars, baseProps, true);
		env.setVariables(vars);

		// The child runs in the server's current directory.
		env.setWorkingDirectory(".");
		
		return env;
	}

	/**
	 * For component Foo this tries moduleDir/Foo-jdk.properties, then moduleDir/jdk.properties,
	 * and returns null when neither exists.
	 */
	private Properties getJdkProperties(String componentName, File moduleDir) throws IOException {
		File jdkPropertiesFile = new File(moduleDir, componentName + "-" + JDK_PROPERTIES_FILENAME);
		// try first to load up any component specific jdk properties file
		if (!jdkPropertiesFile.exists()) {
			// next try to load up any module specific jdk properties file
			jdkPropertiesFile = new File(moduleDir, JDK_PROPERTIES_FILENAME);
			if (!jdkPropertiesFile.exists()) {
				logger.debug("Using default JDK properties");
				return null;
			} else {
				logger.debug("Using module-specific JDK properties");
			}
		} else {
			logger.debug("Using component-specific JDK properties");
		}
		Properties props = new Properties();
		try (InputStream inputStream = new FileInputStream(jdkPropertiesFile)) {
			props.load(inputStream);
		}
		return props;
	}

	/**
	 * Non-comment lines are joined with spaces and split on whitespace, so no argument can contain
	 * a space; each token is substituted from the environment's properties, which is why the
	 * environment is built first. Example: lines "-Dx=${a}" and "-Xss2m" give two arguments. Only
	 * lines whose first character is '#' are skipped, so an indented '#' line is kept.
	 */
	private List<String> createVMArgs(File moduleDir, Environment env, VMInfo vmInfo) throws IOException {
		List<String> vmargList = new ArrayList<>();
		Reader argsReader = createVMArgReader(moduleDir, vmInfo);
		if (argsReader != null) {
			try (BufferedReader reader = new BufferedReader(argsReader)) {
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					if (!line.startsWith("#")) {
						builder.append(line);
						builder.append(" ");
					}
				}
	
				String vmargsLine = builder.toString().trim();
				if (!vmargsLine.isEmpty()) {
					for (String vmarg : vmargsLine.split("[\\s]+")) {
						vmargList.add(VariableSubstitution.substitute(vmarg, env.getProperties()));
					}
				}
			}
		}
		return vmargList;
	}

	private Reader createVMArgReader(File moduleDir, VMInfo vmInfo) throws FileNotFoundException {
		if (vmInfo.isOverride()) {
			// With override on, the module's java.vmargs is ignored even if present, and a null
			// vmargs string yields no arguments.
			String vmargs = vmInfo.getVmargs() != null ? vmInfo.getVmargs() : "";
			return new StringReader(vmargs);
		}
		File vmargsFile = new File(moduleDir, VMARGS_FILE);
		// No reader means no arguments from this source.
		return vmargsFile.exists() ? new FileReader(vmargsFile) : null;
	}

	/**
	 * Java properties are applied last, so they can replace the modules path, module system
	 * properties or the computed java.library.path.
	 */
	private Properties createProperties(ModuleInfo moduleInfo, File moduleDir,
			VMInfo vmInfo) throws IOException {
		Properties props = new Properties();
		
		props.setProperty(SERVER_MODULES_DIR, moduleInfo.getModulePath());
		props.putAll(moduleInfo.getSystemProperties());

		if (moduleDir != null) {
			File file = new File(moduleDir, "lib");
			if (file.exists()) {
				// The library path is the canonical lib directory followed by g1.server.dir/bin,
				// joined with the platform path separator.
				String libpath = file.getCanonicalFile().getAbsolutePath();
				String binPath = System.getProperty("g1.server.dir") + "/bin";
				libpath += File.pathSeparator + binPath;
				props.setProperty("java.library.path", libpath);
			}

			Properties javaProps = loadJavaProperties(moduleDir, vmInfo);
			props.putAll(javaProps);
		}
		
		return props;
	}
	
	private Properties createEnvironmentVariables(File moduleDir, VMInfo vmInfo) throws IOException {
		Properties env = new Properties();
		// Variables start from the server's own environment; override entries or env.properties
		// then replace same-named ones, and env.properties is ignored when override is on.
		env.putAll(System.getenv());
		if (vmInfo.isOverride()) {
			if (vmInfo.getEnvironmentVariables() != null) {
				vmInfo.getEnvironmentVariables().forEach(env::put);
			}
		}
		else if (moduleDir != null){
			File envProperties = new File(moduleDir, ENV_PROPERTIES);
			if (envProperties.exists()) {
				try (InputStream inputStream = new FileInputStream(envProperties)) {
					env.load(inputStream);
				}
			}
		}
		
		return env;
	}

	/**
	 * Each trimmed non-comment line names a directory; the directory and its wildcard are both
	 * added so loose classes and jars in it are found. A missing path or a non-directory is logged
	 * and skipped, and a blank line becomes an empty path that does not exist.
	 */
	private void addExtEntries(File moduleDir, ClassPath classPath) throws IOException {
		File extDefFile = new File(moduleDir, EXT_CLASSPATH_FILENAME);
		if (extDefFile.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(extDefFile))) {
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (!line.startsWith("#")) {
						File extDir = new File(line);
						if (!extDir.exists()) {
							logger.warn("Specified ext classpath directory does not exist: " + extDir.getAbsolutePath());
						} else if (!extDir.isDirectory()) {
							logger.warn("Specified ext classpath directory is not a directory: " + extDir.getAbsolutePath());
						} else {
							classPath.addDirectory(extDir);
							classPath.addDirectoryWildcard(extDir);
						}
					}
				}
			}
			logger.debug("classpath ext file found at {}", extDefFile);
		}
	}

	private static final FilenameFilter PROPERTIES_FILTER = (dir, name) -> name.endsWith(".properties");

	private Properties createModuleConfProperties(String confPath) throws IOException {
		Properties props = new Properties();
		File modulesConfDir = new File(confPath);
		// A missing directory makes listFiles return null and yields empty properties; when files
		// share a key, the file loaded last wins, and listFiles order is unspecified.
		File[] propertyFiles = modulesConfDir.listFiles(PROPERTIES_FILTER);
		if (propertyFiles != null) {
			for (File propertyFile : propertyFiles) {
				try (FileInputStream fileStream = new FileInputStream(propertyFile)) {
					props.load(fileStream);
				}
			}
		}
		return props;
	}

	private MethodInvokerController waitForController(JavaProcess process, String name) throws RemoteException, InterruptedException, TimeoutException {
		Registry registry = LocateRegistry.getRegistry(registryManager.getPort());
		int attempts = 0;
		// Polling continues only while getExitCode() returns 0 and attempts remain; an unbound
		// name is the normal waiting case, and any other exception is logged and retried after the
		// same pause.
		while (process.getExitCode() == 0 && attempts < MAX_ATTEMPTS) {
			try {
				attempts ++;
				return (MethodInvokerController)registry.lookup(name);
			} catch (NotBoundException nbe) {
				// Keep waiting for controller..
				Thread.sleep(500);
			} catch (Exception e) {
				logger.error("Exception while waiting for controller", e);
				Thread.sleep(500);
			}
		}
		
		// The process that never bound its controller is stopped, so it is not left running.
		process.destroy();
		throw new TimeoutException("Unable to contact Remote Component controller");
	}

	private boolean excludeTypesClasspath(File moduleDir, VMInfo vmInfo) throws IOException {
		Properties properties = loadJavaProperties(moduleDir, vmInfo);
		// Boolean.parseBoolean accepts true in any case; an absent key or any other value keeps
		// the types directory.
		String value = properties.getProperty(TYPE_CLASSPATH_PROPERTY, "false");
		return Boolean.parseBoolean(value);
	}

	private Properties loadJavaProperties(File moduleDir, VMInfo vmInfo) throws IOException {
		Properties javaProps = new Properties();
		// Override takes Java properties from VMInfo and ignores java.properties; without
		// override, a null moduleDir resolves the file against the current directory.
		if (vmInfo.isOverride()) {
			if (vmInfo.getJavaProperties() != null) {
				vmInfo.getJavaProperties().forEach(javaProps::put);
			}
		}
		else {
			File javaPropertiesFile = new File(moduleDir, JAVA_PROPERTIES);
			if (javaPropertiesFile.exists()) {
				try (InputStream inputStream = new FileInputStream(javaPropertiesFile)) {
					javaProps.load(inputStream);
				}
			}
		}
		return javaProps;
	}
	
}
