// Build step (generate-sources): opens the AAR dependencies, puts their classes.jar on the class
// path, compiles the Android resources with aapt into R classes and a resource package for
// Robolectric, and builds the native stand-ins in stubs/native with gcc.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def base = project.basedir
def gen = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
def resDirs = []
def packages = []
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true

project.artifacts.each { a ->
    if (a.type != 'aar') return
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        def zip = new ZipFile(a.file)
        zip.entries().each { e ->
            def out = new File(dir, e.name)
            if (e.isDirectory()) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { it << zip.getInputStream(e) }
        }
        zip.close()
    }
    def jar = new File(dir, 'classes.jar')
    a.file = jar
    a.artifactHandler = handler
    if (a.scope == 'test') return
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
    packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
}

gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', "$base/src/main/AndroidManifest.xml",
           '-I', project.properties['framework.res'], '-J', gen.path, '-F', apk.path, '-S', "$base/src/main/res"]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['--extra-packages', packages.unique().join(':')]
def run = { List c ->
    def p = c.execute()
    def err = new StringBuilder()
    p.consumeProcessOutput(System.out, err)
    if (p.waitFor() != 0) throw new RuntimeException("${c[0]} failed: $err")
}
run(cmd)
project.addCompileSourceRoot(gen.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_resource_apk=${apk.absolutePath}\n"

def nativeDir = new File(target, 'native')
nativeDir.mkdirs()
def jdk = System.getProperty('java.home')
['face3d-native': 'face3d.c', 'innovation-cv': 'cv.c'].each { name, source ->
    def c = new File(base, "stubs/native/$source")
    if (c.exists()) {
        run(['gcc', '-shared', '-fPIC', '-O2', "-I$jdk/include", "-I$jdk/include/linux", c.path,
             '-o', new File(nativeDir, "lib${name}.so").path])
    }
}
