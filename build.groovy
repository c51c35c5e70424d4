// Android build steps that Maven lacks, run by gmavenplus in generate-sources:
// puts the AARs' classes on the class paths, packages the resources with aapt (and compiles the
// libraries' R classes), writes BuildConfig and Robolectric's test_config.properties.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.collection.DependencyManagement
import org.eclipse.aether.collection.DependencyManager
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def prop = { String name -> session.userProperties[name] ?: project.properties[name] }
def system = session.container.lookup(RepositorySystem)
def repos = project.remoteProjectRepositories

// Exact pins from dependencyManagement, then prefix pins: each "group:artifact:" that starts with one takes its version.
def pins = project.dependencyManagement.dependencies.collectEntries { [it.managementKey.replaceAll(/:jar$/, ''), it.version] }
def prefixPins = prop('aar.pins').split().collect { it.split('=') }
def manager = new DependencyManager() {
    DependencyManagement manageDependency(Dependency d) {
        def key = d.artifact.groupId + ':' + d.artifact.artifactId + ':'
        def v = pins[key[0..-2]] ?: prefixPins.find { key.startsWith(it[0]) }?.getAt(1)
        v ? new DependencyManagement().setVersion(v) : null
    }
    DependencyManager deriveChildManager(org.eclipse.aether.collection.DependencyCollectionContext c) { this }
}
def rs = new DefaultRepositorySystemSession(session.repositorySession).setDependencyManager(manager)
def resolve = { a -> try { system.resolveArtifact(rs, new ArtifactRequest(a, repos, null)).artifact.file } catch (ignored) { null } }

def seen = project.artifacts.collect { "$it.groupId:$it.artifactId" } as Set
def added = [] as LinkedHashSet
def aars = []
[compile: 'aar.compile', test: 'aar.test'].each { scope, key ->
    def request = new CollectRequest(prop(key).split().collect { new Dependency(new DefaultArtifact(it), scope) }, null, repos)
    def nodes = []
    def walk
    walk = { n -> n.children.each { nodes << it; walk(it) } }
    walk(system.collectDependencies(rs, request).root)
    nodes.collect { it.artifact }.each { a ->
        if (!seen.add("$a.groupId:$a.artifactId")) return
        def jars = []
        def aar = a.groupId.startsWith('androidx') ? resolve(new DefaultArtifact(a.groupId, a.artifactId, 'aar', a.version)) : null
        if (aar) {
            def dir = new File(target, "aar/$a.artifactId-$a.version")
            new ZipFile(aar).withCloseable { zip ->
                zip.entries().findAll { !it.directory }.each { e ->
                    def out = new File(dir, e.name)
                    out.parentFile.mkdirs()
                    out.bytes = zip.getInputStream(e).bytes
                }
            }
            // aapt v1 does not know aapt2's <id name="x"/>.
            if (new File(dir, 'res').exists()) new File(dir, 'res').eachFileRecurse { if (it.name.endsWith('.xml')) it.text = it.text.replace('<id name=', '<item type="id" name=') }
            aars << dir
            jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.toList() ?: [])
        } else {
            def jar = resolve(new DefaultArtifact(a.groupId, a.artifactId, 'jar', a.version))
            if (!jar) return // POM only
            // A Kotlin Multiplatform root jar holds only metadata.
            if (new ZipFile(jar).withCloseable { it.getEntry('META-INF/kotlin-project-structure-metadata.json') }) return
            jars = [jar]
        }
        jars.findAll { it.exists() }.eachWithIndex { f, i ->
            def art = new org.apache.maven.artifact.DefaultArtifact(a.groupId, a.artifactId + (i ? "-lib$i" : ''), a.version, scope, 'jar', null, new DefaultArtifactHandler('jar').tap { addedToClasspath = true })
            art.file = f
            added << art
        }
    }
}
project.setResolvedArtifacts(new LinkedHashSet(project.artifacts + added))

// Resources: the app's first, then every AAR's; R classes for the libraries that have resources.
def gen = new File(target, 'generated-sources/android')
gen.deleteDir()
gen.mkdirs()
def packages = aars.findAll { new File(it, 'R.txt').size() > 0 }.collect { (new File(it, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1] }
def aapt = { List args ->
    def proc = (['aapt', 'package', '-f'] + args).collect { it.toString() }.execute()
    def err = new StringBuilder()
    proc.waitForProcessOutput(System.out, err)
    if (proc.exitValue() != 0) throw new IllegalStateException("aapt failed:\n$err")
}
// androidx.core uses android:lStar, newer than Debian's framework-res: declare it with android-all's id.
def attrs = new File(target, 'android-attrs')
new File(attrs, 'res/values').mkdirs()
new File(attrs, 'AndroidManifest.xml').text = '<manifest package="android"/>'
new File(attrs, 'res/values/attrs.xml').text = '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>'
aapt(['-x', '-M', "$attrs/AndroidManifest.xml", '-S', "$attrs/res", '-F', "$attrs/attrs.apk"])
aapt(['--auto-add-overlay', '--no-version-vectors', '-M', "$base/src/main/AndroidManifest.xml",
      '-I', '/usr/share/android-framework-res/framework-res.apk', '-I', "$attrs/attrs.apk", '-F', "$target/resources.ap_", '-m', '-J', gen,
      '--extra-packages', packages.unique().join(':'), '-S', "$base/src/main/res"] +
        aars.findAll { new File(it, 'res').exists() }.collectMany { ['-S', "$it/res"] })
new File(gen, 'com/galriria/vpn/R.java').delete() // the checked-in R.java is the app's R

// BuildConfig from its template, with the build's subscription URL.
def buildConfig = new File(gen, 'com/galriria/vpn/BuildConfig.java')
buildConfig.text = new File(base, 'src/main/buildconfig/com/galriria/vpn/BuildConfig.java').text.replace('${subscription.url}', prop('subscription.url'))

project.addCompileSourceRoot(gen.path)
project.addCompileSourceRoot("$base/stubs/libbox")
project.addTestCompileSourceRoot("$base/stubs/host")

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=$base/src/main/AndroidManifest.xml\nandroid_resource_apk=$target/resources.ap_\nandroid_custom_package=com.galriria.vpn\n"
