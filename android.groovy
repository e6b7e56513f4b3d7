// Run by gmavenplus at generate-sources. Plain Maven can't put Android libraries (AARs, named in POMs
// without their type) on a class path, so this walks the graph of the pom's android.compile and
// android.test roots with Maven's resolver (Maven's own choice first, else the highest version of each
// group:artifact, each POM's dependencyManagement acting as a constraint), unpacks the AARs, links all
// resources with Debian's aapt into R classes and the resource apk, and tells Robolectric where they are.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest

def system = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
def newer = { a, b -> new ComparableVersion(a) > new ComparableVersion(b) }
def lower = { String v -> v.replaceAll(/[\[\]()]/, '').split(',')[0] }

def jars = project.artifacts.findAll { it.type == 'jar' }
def mavens = jars.collect { "$it.groupId:$it.artifactId" } as Set
def versions = [:], scopes = [:], constraints = [:], pending = []
['compile', 'test'].each { scope ->
    project.properties["android.$scope"].trim().split(/\s+/).each {
        def (g, a, v) = it.split(':')
        pending << ["$g:$a", v, scope]
    }
}
while (pending) {
    def (ga, v, scope) = pending.pop()
    if (ga.startsWith('org.jetbrains.kotlin:') || ga in mavens) continue
    if (constraints[ga] && newer(constraints[ga], v)) v = constraints[ga]
    def old = versions[ga]
    if (old && !newer(v, old) && (scope == 'test' || scopes[ga] == 'compile')) continue
    if (old && newer(old, v)) v = old
    versions[ga] = v
    scopes[ga] = scope == 'compile' || scopes[ga] == 'compile' ? 'compile' : 'test'
    def desc
    try {
        desc = system.readArtifactDescriptor(repoSession, new ArtifactDescriptorRequest(
                new org.eclipse.aether.artifact.DefaultArtifact("$ga:pom:$v"), repos, null))
    } catch (e) {
        log.warn("No dependencies read for $ga:$v: ${e.message}")
        continue
    }
    desc.managedDependencies.each { d ->
        def mv = lower(d.artifact.version)
        ["$d.artifact.groupId:$d.artifact.artifactId", "$d.artifact.groupId:$d.artifact.artifactId-android"].each { k ->
            if (!constraints[k] || newer(mv, constraints[k])) {
                constraints[k] = mv
                if (versions[k] && newer(mv, versions[k])) pending << [k, mv, scopes[k]]
            }
        }
    }
    desc.dependencies.findAll { !it.optional && it.scope in ['compile', 'runtime', ''] }.each { d ->
        pending << ["$d.artifact.groupId:$d.artifact.artifactId", lower(d.artifact.version), scopes[ga]]
    }
}

def target = new File(project.build.directory)
def resDirs = [new File(project.basedir, 'src/main/res')], packages = [], artifacts = new LinkedHashSet(jars)
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
def addJar = { String ga, String v, File f ->
    def (g, a) = ga.split(':')
    def art = new DefaultArtifact(g, f.name == 'classes.jar' || f.name == "$a-${v}.jar" ? a : "$a-$f.name", v,
            scopes[ga], 'jar', null, handler)
    art.file = f
    artifacts << art
}
versions.each { ga, v ->
    def file = ['aar', 'jar'].findResult { ext ->
        try {
            system.resolveArtifact(repoSession, new ArtifactRequest(
                    new org.eclipse.aether.artifact.DefaultArtifact("$ga:$ext:$v"), repos, null)).artifact.file
        } catch (e) { null }
    }
    if (!file) { log.warn("Not found: $ga:$v"); return }
    if (file.name.endsWith('.jar')) { addJar(ga, v, file); return }
    def dir = new File(target, "aar/${ga.replace(':', '_')}-$v")
    if (!dir.exists()) new java.util.zip.ZipFile(file).withCloseable { zip ->
        zip.entries().findAll { !it.directory }.each {
            def out = new File(dir, it.name)
            out.parentFile.mkdirs()
            out.bytes = zip.getInputStream(it).bytes
        }
    }
    dir.eachFileRecurse { if (it.name.endsWith('.jar') && !it.path.contains('/jni/')) addJar(ga, v, it) }
    def res = new File(dir, 'res')
    if (res.exists()) {
        res.eachFileRecurse { f ->
            if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml')) {
                def text = f.text
                def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
                if (fixed != text) f.text = fixed
            }
        }
        resDirs << res
    }
    if (new File(dir, 'R.txt').exists()) {
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}
project.resolvedArtifacts = artifacts

def gen = new File(target, 'generated-sources/r'), apk = new File(target, 'resources.ap_')
gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-m', '-M', "$project.basedir/src/main/AndroidManifest.xml",
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-F', apk.path, '-J', gen.path,
           '--extra-packages', packages.unique().join(':')]
resDirs.each { cmd += ['-S', it.path] }
def proc = cmd.execute()
proc.consumeProcessOutput(System.out, System.err)
if (proc.waitFor() != 0) throw new IllegalStateException('aapt failed')
project.addCompileSourceRoot(gen.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=$project.basedir/src/main/AndroidManifest.xml
android_resource_apk=$apk.path
android_custom_package=com.weldaza.reformfitnessnz36872
"""
